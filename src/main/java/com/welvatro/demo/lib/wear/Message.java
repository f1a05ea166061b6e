/*
 * Value types for Wear traffic. Text carries a path, the raw payload bytes, a printable form of
 * them and one target node id. TextViaSpec instead holds a target spec that resolveNodes() turns
 * into concrete nodes before getTargetNodes() may be called, and ReceivedText wraps an incoming
 * text together with its source node. Binary stands outside the Message hierarchy and turns a
 * Serializable object into a Wear Asset.
 */
package com.welvatro.demo.lib.wear;

import com.welvatro.util.IOUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;

public abstract class Message {
    public final String path;

    /**
     * The private constructor means only the nested classes can extend Message.
     */
    private Message(String path) {
        this.path = path;
    }

    public abstract String[] getTargetNodes() throws IllegalStateException;

    public static class Text extends Message {

        public final byte[] payload;
        public final String readablePayload;
        protected final String nodeId;

        public Text(String messageTarget, String path, String s) {
            // getBytes() and new String() both use the platform default charset.
            this(messageTarget, path, s.getBytes(), s);
        }

        public Text(String messageTarget, String path, byte[] rawMessage) {
            this(messageTarget, path, rawMessage, rawMessage == null ? null : new String(rawMessage));
        }

        private Text(String messageTarget, String path, byte[] rawMessage, String textMessage) {
            super(path);
            this.nodeId = messageTarget;
            this.payload = rawMessage;
            // readablePayload is only for display. It falls back to "(null)", or to a byte count
            // such as "(12 bytes)", when no text is given.
            this.readablePayload = textMessage != null ? textMessage : (rawMessage == null ? "(null)" : "(" + rawMessage.length + " bytes)");
        }

        @Override
        public String[] getTargetNodes() {
            return new String[]{nodeId};
        }
    }

    public static class TextViaSpec extends Text {

        protected final String targetSpec;
        /**
         * This stays null until resolveNodes() runs, and each call replaces the previous result.
         */
        protected Collection<Node> targetNodes;

        public TextViaSpec(String targetSpec, String path, String s) {
            // The spec also fills nodeId through the Text constructor, but the getTargetNodes()
            // below ignores that field.
            super(targetSpec, path, s);
            this.targetSpec = targetSpec;
        }

        public TextViaSpec(String targetSpec, String path, byte[] rawMessage) {
            super(targetSpec, path, rawMessage);
            this.targetSpec = targetSpec;
        }

        public void resolveNodes(Collection<Node> connectedNodes) {
            this.targetNodes = WearHelper.filterTargets(this.targetSpec, connectedNodes, true);
        }

        @Override
        public String[] getTargetNodes() {
            if (this.targetNodes == null) {
                throw new IllegalStateException("You must call resolveNodes() first!");
            }
            // Node ids are copied in the collection's iteration order, and the array size matches
            // the resolved node count.
            String[] targetNodeArray = new String[this.targetNodes.size()];
            int i = 0;
            for (Node n : this.targetNodes) {
                targetNodeArray[i++] = n.getId();
            }
            return targetNodeArray;
        }
    }

    public static class ReceivedText extends Message.Text {

        /**
         * This public field hides Text.nodeId. Both hold the same value, set by this constructor.
         */
        public final String nodeId;
        public final String text;

        public ReceivedText(String nodeId, String path, String text) {
            super(nodeId, path, text);
            this.nodeId = nodeId;
            this.text = text;
        }

        public ReceivedText(MessageEvent messageEvent) {
            // The event data is decoded with the platform default charset.
            this(messageEvent.getSourceNodeId(), messageEvent.getPath(), new String(messageEvent.getData()));
        }
    }

    /**
     * Binary is not a Message subclass, so it has no getTargetNodes() and is sent through
     * AsyncBinarySend instead.
     */
    public static class Binary {
        public final String path;
        public final String name;
        public final Serializable serializableObject;

        public Binary(String path, String name, Serializable serializableObject) {
            this.path = path;
            this.name = name;
            this.serializableObject = serializableObject;
        }

        public Asset getObjectAsDataAsset() throws IOException {
            final byte[] objectAsByteArray = IOUtils.serializeToByteArray(serializableObject);
            // A null from the serializer is turned into an IOException, so callers handle one
            // failure path.
            if (objectAsByteArray == null)
                throw new IOException("Could not serialize or data is null");
            return Asset.createFromBytes(objectAsByteArray);
        }
    }
}
