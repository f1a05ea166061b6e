/*
 * Sends a text message to one or more Wear nodes over the Channel API in the background, opening
 * one channel per node. communicate() first resolves a TextViaSpec against the currently connected
 * nodes, then calls sendMessageViaChannelBG() for each target id. The task succeeds if at least
 * one write succeeded. The blocking awaits depend on running off the main thread, which AsyncComm
 * arranges.
 */
package com.welvatro.demo.lib.wear;

import com.welvatro.demo.lib.ThreadingUtils;
import com.welvatro.util.IOUtils;
import com.welvatro.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.ChannelApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

public class AsyncMessageSend extends AsyncComm {

    protected final Message.Text message;

    public AsyncMessageSend(Message.Text message) {
        this.message = message;
    }

    @Override
    protected boolean communicate(GoogleApiClient googleApiClient) {
        final String LOG_ID = getLogId();
        // resolveNodes() must run before getTargetNodes() on a TextViaSpec, which otherwise throws
        // IllegalStateException. A plain Text already holds its single node id.
        if (message instanceof Message.TextViaSpec) {
            final NodeApi.GetConnectedNodesResult nodeResult = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
            final Collection<Node> connectedNodes = nodeResult.getNodes();
            if (connectedNodes == null || connectedNodes.isEmpty()) {
                Log.w(LOG_ID, String.format("Couldn't load list of nodes for message \"%s\" to %s!", message.readablePayload, ((Message.TextViaSpec) message).targetSpec));
                return false;
            }
            ((Message.TextViaSpec) message).resolveNodes(connectedNodes);
        }
        String[] messageTargets = message.getTargetNodes();
        boolean messageSent = false;
        // Using |= keeps the loop going after a failure, so every target is tried. For example,
        // targets [a, b, c] where only b fails still return true.
        for (String messageTarget : messageTargets) {
            messageSent |= sendMessageViaChannelBG(googleApiClient, messageTarget);
        }
        // An empty target list, such as a spec that matches none of the connected nodes, returns
        // false after this warning.
        if(messageTargets.length == 0 ) {
            Log.w(LOG_ID, String.format("No nodes for message \"%s\" to %s!", message.readablePayload, message.nodeId));
        }
        return messageSent;
    }

    protected boolean sendMessageViaChannelBG(GoogleApiClient googleApiClient, String messageTarget) {
        final String LOG_ID = getLogId();
        OutputStream outputStream;
        boolean messageSent = false;

        Log.d(LOG_ID, "Trying to open channel to " + messageTarget);
        // Opening the channel waits up to 10 seconds, with the same interrupt guard and flag
        // clearing as the read side.
        final ThreadingUtils.InterruptTask openingInterruptTask = ThreadingUtils.interruptIn(Thread.currentThread(), 10000);
        final Channel sendChannel = Wearable.ChannelApi.openChannel(googleApiClient, messageTarget, message.path).await(10, TimeUnit.SECONDS).getChannel();
        if (!openingInterruptTask.cancel()) {
            Log.w(LOG_ID, "Interrupt task ran!");
        }
        if (Thread.interrupted()) {
            Log.w(LOG_ID, "Danger! Wear does NOT support interrupts!");
        }

        // A null channel ends this target's attempt before any stream is requested.
        if (sendChannel == null) {
            Log.e(LOG_ID, "Couldn't open channel!");
            return false;
        }

        final Channel.GetOutputStreamResult outputStreamResult = sendChannel.getOutputStream(googleApiClient).await();
        outputStream = outputStreamResult.getOutputStream();
        // The channel is closed here because it was opened but will carry nothing.
        if (outputStream == null) {
            Log.e(LOG_ID, "Couldn't get the channel's output stream!");
            sendChannel.close(googleApiClient);
            return false;
        }
        try {
            // A null payload writes nothing yet still counts as sent.
            if (message.payload != null)
                outputStream.write(message.payload);
            messageSent = true;
        } catch (IOException e) {
            Log.e(LOG_ID, String.format("Failed to write \"%s\" to %s using channel %s!", message.readablePayload, sendChannel.getNodeId(), sendChannel.getPath()), e);
            // On a write error the channel is closed here and messageSent stays false, so the
            // close below is skipped. The stream itself is closed in finally either way.
            sendChannel.close(googleApiClient);
        } finally {
            IOUtils.closeSilently(outputStream);
        }
        if (messageSent) {
            Log.d(LOG_ID, "Success, closing channel to " + messageTarget);
            sendChannel.close(googleApiClient);
        }
        return messageSent;
    }
}
