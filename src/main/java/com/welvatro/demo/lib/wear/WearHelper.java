package com.welvatro.demo.lib.wear;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.welvatro.demo.lib.GAPIConnectionManager;
import com.welvatro.util.Log;
import com.welvatro.util.ResourceProxy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Simplifies working with {@link MessageApi} such that messages are sent asynchronously in the background without requiring
 * message-specific use of {@link GAPIConnectionManager}.
 */
public class WearHelper
	implements MessageApi.MessageListener
{
	private static final String LOG_ID = WearHelper.class.getSimpleName();

	// Send to the first nearby node.
	public static final String PAIRING_ID_ANY_ONE_NEARBY = "device";
	// Send to all nodes.
	public static final String PAIRING_ID_ANY_ALL = "all";
	// Send to any node whose display name contains the text following this prefix.
	public static final String PAIRING_ID_NAME_CONTAINS = "name~";

	public static final String CAPABILITY_CM_WAKE = "cm_wake";
	public static final String CAPABILITY_CM_WAKE_CONFIRM = "cm_wake_confirm";
	public static final String CAPABILITY_CM_ACTION = "cm_action";
	public static final String CAPABILITY_CM_SHARE_SESSION = "cm_share_session";

	// True if it's a watch, false otherwise.
	public static boolean isWatch = false;

	/**
	 * Callback interface for messages.
	 */
	public interface MessageListener
	{
		/**
		 * @param event The message.
		 */
		void onMessageReceived(Message.ReceivedText event);
	}

	/**
	 * Our singleton instance. Call {@link #init(Context)} to create the instance.
	 */
	private static WearHelper instance;

	/**
	 * Helper for async client connection.
	 */
	protected GAPIConnectionManager asyncSender;

	/**
	 * Listeners that will be notified when a message is received.
	 */
	protected List<WeakReference<MessageListener>> messageListeners = new ArrayList<WeakReference<MessageListener>>();

	/**
	 * Pending operations to handle when we connect.
	 */
	protected Collection<AsyncComm> queue = new HashSet<AsyncComm>();

	/**
	 * You must call {@link #init(Context)} before you can use this class.
	 * @param context Application context.
	 */
	private WearHelper(Context context)
	{
		// Connection success runs every queued operation; a failed connection starts another
		// attempt at once, so queued operations wait until one succeeds.
		this.asyncSender = new GAPIConnectionManager(context)
		{
			@Override
			protected void onConnectionSuccess(GoogleApiClient client, Bundle bundle)
			{
				processQueues(client);
			}

			@Override
			protected void onConnectionFailure(ConnectionResult connResult)
			{
				asyncSender.asyncConnect();
			}
		};
	}

	/**
	 * Initialize this class.
	 * @param context Application context.
	 */
	public static void init(Context context)
	{
		// Only the first call creates the instance; later calls, even with another context, change
		// nothing.
		if (instance != null)
			return;

		// Get app info.
		context = context.getApplicationContext();

		// Are we running on a watch?
		try
		{
			// If the resource can't be read, isWatch keeps its current value, which is false
			// unless set elsewhere.
			isWatch = context.getResources().getBoolean(ResourceProxy.getBooleanRes("is_watch"));
		}
		catch (Exception e)
		{
			Log.e(LOG_ID, "Can't figure out if this is a watch, assuming not.", e);
		}

		// Create our Google API Client for wear.
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context)
				.addApi(Wearable.API);
		// This client is used here only to register the message listener, which takes effect once
		// it connects; queued operations get their client from asyncSender.
		GoogleApiClient client = builder.build();
		client.connect();

		// Create our singleton instance.
		instance = new WearHelper(context);

		// Add listeners
		Wearable.MessageApi.addListener(client, instance);
	}

	/**
	 * Returns null until init has been called.
	 */
	public static WearHelper getInstance()
	{
		return instance;
	}

	@Override
	public void onMessageReceived(MessageEvent event)
	{
		broadcastReceivedMessage(new Message.ReceivedText(event));
	}

	/**
	 * Add a listener for this manager.
	 * @param listener The listener to add.
	 */
	public void addMessageListener(MessageListener listener)
	{
		messageListeners.add(new WeakReference<MessageListener>(listener));
	}

	/**
	 * Notify listeners of a received message, dropping listeners that have been collected.
	 * @param message The message.
	 */
	protected void broadcastReceivedMessage(final Message.ReceivedText message)
	{
		Log.i(LOG_ID, String.format("Got message %s from %s on %s", message.readablePayload, message.nodeId, message.path));

		// Collected references are removed after the loop, because removing from the list while
		// iterating it would throw ConcurrentModificationException.
		Set<WeakReference<MessageListener>> toRemove = new HashSet<WeakReference<MessageListener>>();
		for (WeakReference<MessageListener> weakRef: messageListeners)
		{
			MessageListener listener = weakRef.get();
			if (listener != null)
			{
				// An exception in one listener is logged and does not stop delivery to the rest.
				try
				{
					listener.onMessageReceived(message);
				}
				catch (Exception e)
				{
					Log.e(LOG_ID, "Message delivered to " + listener.toString() + " resulted in exception: ", e);
				}
			}
			else
			{
				toRemove.add(weakRef);
			}
		}
		messageListeners.removeAll(toRemove);
	}

	/**
	 * Connect the API client asynchronously.
	 */
	protected void connectAsync()
	{
		asyncSender.asyncConnect();
	}

	/**
	 * Process all pending async operations now that we have connected.
	 * @param client The connected client.
	 */
	protected void processQueues(GoogleApiClient client)
	{
		// The queue is a HashSet, so tasks start in no particular order, and they run in parallel
		// on the shared pool with the same connected client.
		for (AsyncComm task : queue)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, client);
		}
		queue.clear();
	}

	/**
	 * Read from a channel.
	 * @param channel The channel to read.
	 */
	public void readFromChannel(Channel channel)
	{
		// Every operation is queued and then triggers a connect; the queue is drained only from
		// onConnectionSuccess.
		queue.add(new AsyncMessageRead(channel, this));
		connectAsync();
	}

	/**
	 * Remove the given listener.
	 * @param listener The listener.
	 */
	public void removeMessageListener(MessageListener listener)
	{
		Set<WeakReference<MessageListener>> toRemove = new HashSet<WeakReference<MessageListener>>();
		for (WeakReference<MessageListener> weakRef: messageListeners)
		{
			MessageListener ml = weakRef.get();
			if (ml != null && ml.equals(listener))
			{
				// Breaking right after the removal keeps the iterator from seeing the modified
				// list; only the first equal listener is removed.
				messageListeners.remove(weakRef);
				break;
			}
			else if (ml == null)
			{
				toRemove.add(weakRef);
			}
		}
		messageListeners.removeAll(toRemove);
	}

	/**
	 * Determine the list of devices to target given the optional requested targets.
	 * @param requestedTargets A pairing id spec or a node id.
	 * @param nodes The available nodes.
	 * @param applyRemovalFilter Whether a node whose display name ends with the requested target also matches.
	 * @return The matching nodes.
	 */
	public static List<Node> filterTargets(String requestedTargets, Collection<Node> nodes, boolean applyRemovalFilter)
	{
		// Capacity 1 fits the single-target cases; the "all" and name-contains cases grow it to
		// nodes.size().
		ArrayList<Node> result = new ArrayList<Node>(1);

		if (requestedTargets == null)
		{
			// A null spec yields an empty list, not all nodes.
			return result;
		}
		else if (PAIRING_ID_ANY_ONE_NEARBY.equals(requestedTargets))
		{
			// Send to the first nearby node.
			for (Node node : nodes)
			{
				if (node.isNearby())
				{
					result.add(node);
					break;
				}
			}
		}
		else if (PAIRING_ID_ANY_ALL.equals(requestedTargets))
		{
			// Send to all.
			result.ensureCapacity(nodes.size());
			result.addAll(nodes);
		}
		else if (requestedTargets.startsWith(PAIRING_ID_NAME_CONTAINS))
		{
			// Send to all given some criteria.
			result.ensureCapacity(nodes.size());

			// Strip out the prefix to obtain the substring.
			String substring = requestedTargets.substring(PAIRING_ID_NAME_CONTAINS.length());

			for (Node node : nodes)
			{
				// "name~" with nothing after it matches every node, since every string contains
				// "".
				if (node.getDisplayName().contains(substring))
				{
					result.add(node);
				}
			}
		}
		else
		{
			// Send to one.
			for (Node node : nodes)
			{
				// Checked per node in iteration order, so the first node matching either the name
				// suffix or the exact id is the only one chosen.
				if (applyRemovalFilter && node.getDisplayName().endsWith(requestedTargets))
				{
					// Deliver to the node whose display name has the matching suffix.
					result.add(node);
					break;
				}
				else if (requestedTargets.equals(node.getId()))
				{
					result.add(node);
					break;
				}
			}
		}
		return result;
	}

	public void sendActionToNode(String nodeId, String actionDescription)
	{
		// The target goes through TextViaSpec, the type sendToAllNodes uses with a pairing id; the
		// path becomes "/cm_action".
		queue.add(new AsyncMessageSend(new Message.TextViaSpec(nodeId, "/" + CAPABILITY_CM_ACTION, actionDescription)));
		connectAsync();
	}

	public void sendMessageToNode(String nodeId, String path, String message)
	{
		queue.add(new AsyncMessageSend(new Message.Text(nodeId, path, message)));
		connectAsync();
	}

	public void sendMessageToNode(String nodeId, String path, byte[] binary)
	{
		queue.add(new AsyncMessageSend(new Message.Text(nodeId, path, binary)));
		connectAsync();
	}

	public void sendToAllNodes(String path, String message)
	{
		queue.add(new AsyncMessageSend(new Message.TextViaSpec(PAIRING_ID_ANY_ALL, path, message)));
		connectAsync();
	}

	public void sendToAllNodes(String path, byte[] binary)
	{
		queue.add(new AsyncMessageSend(new Message.TextViaSpec(PAIRING_ID_ANY_ALL, path, binary)));
		connectAsync();
	}

	protected static void sendBinaryToWear(GoogleApiClient client, Message.Binary binary, Asset asset)
	{
		Log.i(LOG_ID, String.format("Sending asset %s to %s", binary.name, binary.path));
		// The asset is stored under key binary.name in the data item at binary.path; the put
		// result is not waited for.
		PutDataRequest request = PutDataRequest.create(binary.path).putAsset(binary.name, asset);
		Wearable.DataApi.putDataItem(client, request);
	}
}
