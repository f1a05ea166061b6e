/*
 * Implements a service body that keeps waking connected Wear nodes with a /cm_wake message until
 * each one confirms with /cm_wake_confirm, and stops its host service once an hour has passed.
 * onCreate restores the confirmed node list, builds a GoogleApiClient, registers for WearHelper
 * messages and connects. Each connection lists the connected nodes, messages those not yet
 * confirmed and schedules another attempt five seconds later, and a failed connection also
 * schedules a retry. onDestroy halts further attempts, unregisters, disconnects and saves the
 * confirmed list. bindService must supply the host Service before onCreate, because preferences,
 * the client and stopSelf all go through it.
 */
package com.welvatro.demo.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.welvatro.demo.ServiceInterface;
import com.welvatro.demo.lib.wear.Message;
import com.welvatro.demo.lib.wear.WearHelper;
import com.welvatro.util.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WearWatcherServiceImpl implements ServiceInterface, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, WearHelper.MessageListener {

    private static final String LOG_ID = "WearWatcherServiceImpl";

    /**
     * One hour in milliseconds (3,600,000), measured from lastWakeTime.
     */
    private static final int WAKE_WAIT_THRESHOLD = (60 * 60 * 1000);

    protected Service actualService;
    protected GoogleApiClient gglClient;
    protected boolean isDestroyed;
    
    /**
     * Holds the ids of nodes that confirmed a wake; a node that confirms twice appears twice, and
     * the copies collapse when the list is saved as a set.
     */
    protected List<String> nodesStarted = new ArrayList<String>();
    
    protected final String path = "/cm_wake";
    
    /**
     * Set once when the object is built, so connect ends the loop about an hour after
     * construction.
     */
    protected long lastWakeTime = System.currentTimeMillis();

    public static Intent getServiceIntent(Context context) {
        Intent rc = null;

        try {
            // The host class is loaded by name; if it is absent the error is logged and null is
            // returned, so callers must handle a null intent.
            rc = new Intent(context, Class.forName("com.welvatro.demo.WearWatcherService"));
        } catch (ClassNotFoundException e) {
            Log.e(LOG_ID, "Couldn't load service shell: ", e);
        }

        return rc;
    }
    
    public void bindService(Service service) {
        actualService = service;
    }

    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh plain Binder that offers no methods.
        return new Binder();
    }

    public void onConfigurationChanged(Configuration config) {
    }

    public void onCreate() {
        try {
            restoreServiceState();
        } catch (Exception e) {
            Log.e(LOG_ID, "Couldn't restore state: ", e);
        }
        
        gglClient = new GoogleApiClient.Builder(actualService.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        
        WearHelper.getInstance().addMessageListener(this);
        
        connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Wearable.NodeApi.getConnectedNodes(gglClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult connectedNodesResult) {
                // After waking, another round is scheduled, so wakes repeat every five seconds
                // while the client stays connected.
                onHaveConnectedCompatibleDevices(connectedNodesResult.getNodes());

                connectDelayed();
            }
        });
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(LOG_ID, "Connection to Wear failed, retrying later.");

        connectDelayed();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    public void onDestroy() {
        // Setting this first turns any delayed connect that is still pending into a no-op.
        isDestroyed = true;

        WearHelper.getInstance().removeMessageListener(this);
        gglClient.disconnect();

        try {
            saveServiceState();
        } catch(Exception e) {
            Log.e(LOG_ID, "Couldn't save state: ", e);
        }
    }

    public void onLowMemory() {
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns 0, the value of START_STICKY_COMPATIBILITY.
        return 0;
    }

    public int version() {
        return LibVersion.intVersion;
    }

    public void onRebind(Intent intent) {
    }

    public boolean onUnbind(Intent intent) {
        return false;
    }
    
    @Override
    public void onMessageReceived(Message.ReceivedText message) {
        // Only confirmations are recorded, and the recorded node id stops that node from being
        // woken again.
        if (message.path.equals("/cm_wake_confirm")) {
            // Add node to list of successfully started things.
            String node = message.nodeId;
            Log.i(LOG_ID, node + " woken successfully.");
            nodesStarted.add(node);
        }
    }
    
    protected void connect() {
        if (!isDestroyed) {
            // Example: for an object built at time T, a call at T + 3,600,001 ms stops the service
            // instead of connecting.
            if(System.currentTimeMillis() > (lastWakeTime + WAKE_WAIT_THRESHOLD)) {
                Log.i(LOG_ID, "No wakes in threshold, assuming all devices woken.");

                actualService.stopSelf();
            } else {
                // A client that is already connected skips connect and runs the node query
                // directly, passing a null bundle.
                if (gglClient.isConnected()) {
                    onConnected(null);
                } else {
                    gglClient.connect();
                }
            }
        }
    }
    
    protected void connectDelayed() {
    	// The Handler binds to the looper of the calling thread, so this must run on a thread that
    	// has one.
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}, 5000);
        
    }
    
    protected void restoreServiceState() {
        SharedPreferences prefs = actualService.getSharedPreferences("WearWatcherService", Context.MODE_PRIVATE);
        // With no saved set the list stays empty; a stored set replaces it, and set order is not
        // preserved.
        Set<String> nodes = prefs.getStringSet("NodesStarted", null);
        if (nodes != null) {
            nodesStarted = new ArrayList<String>(nodes);
        }
    }
    
    protected void saveServiceState() {
        SharedPreferences prefs = actualService.getSharedPreferences("WearWatcherService", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // Saving as a set collapses duplicate ids, and apply writes the change in the background.
        edit.putStringSet("NodesStarted", new HashSet<String>(nodesStarted));
        edit.apply();

    }

    /**
     * Called when we detected devices with which we can connect.
     * Wakes every node that has not confirmed a wake yet.
     */
    public void onHaveConnectedCompatibleDevices(Collection<Node> nodes) {
        // With no WearHelper instance the whole wake round is skipped.
        if(WearHelper.getInstance() == null) {
            return;
        }
        
        for (Node node : nodes) {
            String id = node.getId();
            if(!nodesStarted.contains(id)) {
                Log.i(LOG_ID, "Waking " + id);
                // Sends a null payload on the wake path, which is the same value as the path
                // field.
                WearHelper.getInstance().sendMessageToNode(id, "/cm_wake", (byte[])null);
            }
        }
    }
}
