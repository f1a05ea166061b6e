package com.welvatro.demo.lib.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.welvatro.demo.lib.analytics.ConnectivityAnalytics;
import com.welvatro.demo.lib.analytics.HeartbeatAnalytics;
import com.welvatro.demo.lib.services.HealthEventCommand;
import com.welvatro.demo.lib.services.SimpleServiceCommand;
import com.welvatro.demo.lib.services.SimpleTemporaryServiceConnection;
import com.welvatro.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class ConnectionWatcher extends BroadcastReceiver {

    /**
     * States that {@link #getCurrentState()} and {@link EventHandler#onEvent(String, String, JSONObject, Bundle)}
     * can describe.
     */
    public enum State {
        /**
         * The device is connected to something, most likely the Internet. There is no check in place to verify this.
         */
        CONNECTED,

        /**
         * The device is offline.
         */
        DISCONNECTED,

        /**
         * Extra info; <i>may</i> be passed via {@link #send(State, Bundle)}.
         */
        INFO
    }


    /**
     * Event type to be used for calls to {@code sendHealthEvent()}.
     */
    public static final String EVENT_TYPE = "connectivity";

    private final static String LOG_ID = ConnectionWatcher.class.getSimpleName();


    private static ConnectionWatcher instance = null;

    private final Context ctx;
    private ConnectivityAnalytics analytics;
    private ConnectivityManager conMan;

    private State curState;
    private final WeakHashMap<EventHandler, JSONObject> handlers = new WeakHashMap<>();
    private final Object handlerLock = new Object();

    // State tracking of individual connection types. It takes both to be considered offline. Even if one is up, we'll
    // stay "connected."
    private boolean wifiConnected = false;
    private boolean mobileConnected = false;
    private boolean vpnPresent = false; // Also - be double-sure we know if a VPN is active

    private String lastSsid = ""; // Remember the last SSID in case the last network callback is a "lost"

    protected ConnectionWatcher(final Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Statics
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Initialize the connection watcher.
     * <p/>
     * <p>Does <b>NOT</b> ensure the initial connection is monitored!</p>
     *
     * @param context A context that can be used to create the instance (if it hasn't been, yet).
     */
    public static void init(final Context context) {
        if (ConnectionWatcher.instance == null) {
            ConnectionWatcher.instance = new ConnectionWatcher(context);
        }
    }

    public static ConnectionWatcher getInstance() {
        // Repeated calls are no-ops once the system services are set up.
        instance.init();
        return instance;
    }

    public static void bind(final EventHandler handler, final JSONObject actionCluster) {
        ConnectionWatcher.getInstance().addHandler(handler, actionCluster);
    }


    /**
     * Get the current connection state, checking with the system as necessary.
     */
    public static State getConnectionState() {
        return ConnectionWatcher.getInstance().getCurrentState();
    }


    /**
     * Get the current connection state as a lower-cased, stringified form, suitable for including in metrics. Wrapper
     * for {@link #getConnectionState()} with conversion.
     *
     * @return a state matching the aforementioned qualities.
     */
    public static String getConnectionStateString() {
        State state = ConnectionWatcher.getConnectionState();

        if (state == State.CONNECTED) {
            return state.name().toLowerCase();
        } else {
            return State.DISCONNECTED.name().toLowerCase();
        }
    }


    /**
     * Convenience method in case one can't be bothered to pick apart the {@link State} enum.
     *
     * @return {@code true} iff the current state is {@link State#CONNECTED}
     */
    public static boolean isConnected() {
        return ConnectionWatcher.getInstance().getCurrentState() == State.CONNECTED;
    }


    /**
     * Convenience method in case you simply must have more information. Check to see if we are on a Wi-Fi connection at
     * present.
     *
     * @return {@code true} if the device is connected to a Wi-Fi interface.
     */
    public static boolean isWifiConnected() {
        if (ConnectionWatcher.getInstance().getCurrentState() == State.CONNECTED) {
            try {
                final NetworkInfo netInfo = ConnectionWatcher.getInstance().conMan.getActiveNetworkInfo();
                return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  Main
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void addHandler(final EventHandler handler, final JSONObject actionCluster) {
        // State watches are created and maintained dynamically
        synchronized (this.handlerLock) {
            this.handlers.put(handler, actionCluster);
        }

        // Send one at the very beginning so handler knows what current state is. Be smart about threads yet again.
        // A must-be-final variable here...
        final State state = this.curState;
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override

                    public void run() {
                        try {
                            String stringState = state.name().toLowerCase();
                            if (handler.canReceiveEvent(ConnectionWatcher.EVENT_TYPE, stringState)) {
                                //noinspection ConstantConditions
                                handler.onEvent(ConnectionWatcher.EVENT_TYPE, stringState, actionCluster, null);
                            }

                        } catch (Exception e) {
                            Log.e(ConnectionWatcher.LOG_ID, "Exception delivering current state to " + handler, e);
                        }
                    }
                });
    }


    /**
     * Create and register our callbacks.
     */
    private void prepareCallbacks() {
        final ConnectivityManager.NetworkCallback wifiCallback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(final Network network) {
                        Log.d(ConnectionWatcher.LOG_ID, "Wi-Fi onLost(" + network + ")");
                        if (ConnectionWatcher.this.wifiConnected) {
                            Log.d(ConnectionWatcher.LOG_ID, "Disconnect Wi-Fi");
                            ConnectionWatcher.this.wifiConnected = false;
                            ConnectionWatcher.this.analytics.add("state", "Wi-Fi disconnect");
                            ConnectionWatcher.this.analytics
                                    .add("currentConnection", ConnectionWatcher.this.mobileConnected ? "Mobile" : "None");

                            // Add the analytics before doing anything, so we catch if SSID disconnection was a cause
                            ConnectionWatcher.this.populateNetworkDetails();

                            ConnectionWatcher.this.lastSsid = "";

                            if (!ConnectionWatcher.this.mobileConnected) {
                                ConnectionWatcher.this.curState = State.DISCONNECTED;
                                ConnectionWatcher.this.vpnPresent = false;
                                ConnectionWatcher.this.send(State.DISCONNECTED, null);
                                HeartbeatAnalytics.getInstance(ConnectionWatcher.this.ctx).suspend();
                            }

                            // Note - mucking with this event means we always need to do this, even though it doesn't
                            // always change
                            ConnectionWatcher.this.analytics.add("vpnActive", ConnectionWatcher.this.vpnPresent);
                            ConnectionWatcher.this.analytics.allDataCollected();
                        }
                    }

                    @Override
                    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities caps) {
                        Log.d(ConnectionWatcher.LOG_ID,
                              "Wi-Fi onCapabilitiesChanged(" + network + ", caps=" + caps + ")");

                        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                !ConnectionWatcher.this.wifiConnected) {
                            Log.d(ConnectionWatcher.LOG_ID, "Connect Wi-Fi");
                            ConnectionWatcher.this.wifiConnected = true;

                            // We were already covered by mobile data, or are now.
                            ConnectionWatcher.this.curState = State.CONNECTED;
                            ConnectionWatcher.this.analytics.add("state", "Wi-Fi connect");
                            ConnectionWatcher.this.analytics.add("currentConnection", ConnectionWatcher.this
                                    .mobileConnected ? "Wi-Fi|Mobile" : "Wi-Fi");

                            ConnectionWatcher.this.analytics.add("vpnActive", caps.hasTransport
                                    (NetworkCapabilities.TRANSPORT_VPN));

                            ConnectionWatcher.this.populateNetworkDetails();
                            ConnectionWatcher.this.analytics.allDataCollected();

                            if (!ConnectionWatcher.this.mobileConnected) {
                                ConnectionWatcher.this.send(State.CONNECTED, null);
                                HeartbeatAnalytics.getInstance(ConnectionWatcher.this.ctx).resume();
                            }
                        }// else no-op
                    }
                };

        final ConnectivityManager.NetworkCallback mobileCallback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onLost(final Network network) {
                        Log.d(ConnectionWatcher.LOG_ID, "Mobile onLost(" + network + ")");
                        if (ConnectionWatcher.this.mobileConnected) {
                            Log.d(ConnectionWatcher.LOG_ID, "Disconnect Mobile");
                            ConnectionWatcher.this.mobileConnected = false;
                            ConnectionWatcher.this.analytics.add("state", "Mobile disconnect");
                            ConnectionWatcher.this.analytics.add("currentConnection", ConnectionWatcher.this
                                    .wifiConnected ? "Wi-Fi" : "None");

                            if (!ConnectionWatcher.this.wifiConnected) {
                                ConnectionWatcher.this.curState = State.DISCONNECTED;
                                ConnectionWatcher.this.vpnPresent = false;
                                ConnectionWatcher.this.send(State.DISCONNECTED, null);
                                HeartbeatAnalytics.getInstance(ConnectionWatcher.this.ctx).suspend();
                            }

                            // Note - mucking with this event means we always need to do this, even though it doesn't
                            // always change
                            ConnectionWatcher.this.analytics
                                    .add("vpnActive", ConnectionWatcher.this.vpnPresent);
                            ConnectionWatcher.this.populateNetworkDetails();
                            ConnectionWatcher.this.analytics.allDataCollected();
                        }
                    }

                    @Override
                    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities caps) {
                        Log.d(ConnectionWatcher.LOG_ID,
                              "Mobile onCapabilitiesChanged(" + network + ", caps=" + caps + ")");

                        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                !ConnectionWatcher.this.mobileConnected) {
                            Log.d(ConnectionWatcher.LOG_ID, "Connect Mobile");
                            ConnectionWatcher.this.curState = State.CONNECTED;
                            ConnectionWatcher.this.mobileConnected = true;
                            ConnectionWatcher.this.analytics.add("state", "Mobile connect");
                            ConnectionWatcher.this.analytics.add("currentConnection",
                                                                 ConnectionWatcher.this.wifiConnected
                                                                 ? "Wi-Fi|Mobile"
                                                                 : "Mobile");
                            ConnectionWatcher.this.analytics.add("vpnActive",
                                                                 caps.hasTransport
                                                                         (NetworkCapabilities.TRANSPORT_VPN));
                            ConnectionWatcher.this.populateNetworkDetails();
                            ConnectionWatcher.this.analytics.allDataCollected();

                            if (!ConnectionWatcher.this.wifiConnected) {
                                ConnectionWatcher.this.send(State.CONNECTED, null);
                                HeartbeatAnalytics.getInstance(ConnectionWatcher.this.ctx).resume();
                            }
                        }// else no-op
                    }
                };


        final NetworkRequest nrWifi = new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        this.conMan.registerNetworkCallback(nrWifi, wifiCallback);


        final NetworkRequest nrCell = new NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        this.conMan.registerNetworkCallback(nrCell, mobileCallback);
    }


    protected void init() {
        // Don't setup the same listeners multiple times
        if (this.conMan == null) {
            this.conMan = (ConnectivityManager) this.ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            this.analytics = ConnectivityAnalytics.getInstance(this.ctx);
            this.queryInitialNetworkState();
            this.prepareCallbacks();

            // Our single retained BroadcastReceiver. It handles radio-related things
            IntentFilter intFilt = new IntentFilter();
            intFilt.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            this.ctx.registerReceiver(this, intFilt);

            this.getCurrentState();
        }
    }

    /**
     * Interpret the active network info from the system, together with extras in the {@link Bundle}, in the form of
     * {@link State}.
     *
     * @param blob Arbitrary extras, such as an "isFailover" flag.
     */
    protected State interpretState(final Bundle blob) {
        NetworkInfo xInfo = this.conMan.getActiveNetworkInfo();

        // Try our hardest to handle a mystery state. Set to our mapped return value here once we decide.
        NetworkInfo.State mappedState = NetworkInfo.State.DISCONNECTED;

        if (xInfo == null) {
            // Handling below
        } else {
            NetworkInfo.State state = xInfo.getState();
            mappedState = state;

            Log.i(ConnectionWatcher.LOG_ID,
                  String.format(Locale.CANADA,
                                "%s (%s) to a %s (%d) / %s (%d), b/c %s, xInfo key %s",
                                state,
                                xInfo.getDetailedState(),
                                xInfo.getTypeName(), xInfo.getType(),
                                xInfo.getSubtypeName(), xInfo.getSubtype(),
                                xInfo.getReason(), xInfo.getExtraInfo()));
        }

        // Handle final corner cases, such as unknown and no-data states.
        if (mappedState == NetworkInfo.State.UNKNOWN || mappedState == NetworkInfo.State.SUSPENDED) {
            Log.d(ConnectionWatcher.LOG_ID,
                  "Main interface in state " + mappedState + ", overriding and treating as disconnected.");
            return State.DISCONNECTED;

        } else if (mappedState == NetworkInfo.State.DISCONNECTED || mappedState == NetworkInfo.State.DISCONNECTING) {
            Log.d(ConnectionWatcher.LOG_ID, "Lost connection.");
            return State.DISCONNECTED;

        } else if (mappedState == NetworkInfo.State.CONNECTING) {
            Log.d(ConnectionWatcher.LOG_ID, "Re/connecting, will wait for subsequent update.");
            return State.DISCONNECTED;

        } else if (blob.getBoolean("isFailover")) {
            Log.d(ConnectionWatcher.LOG_ID, "Android is using failover connection, will test it.");
            return State.DISCONNECTED;

        } else {
            if (mappedState != NetworkInfo.State.CONNECTED) {
                // Odd case to handle. Log it. Then treat like connected.
                Log.w(ConnectionWatcher.LOG_ID, "Unexpected network state " + mappedState + ", assuming we are " +
                        "connected.");
            }

            if (this.curState == State.CONNECTED) {
                Log.w(ConnectionWatcher.LOG_ID, "Received connection update when already " + this.curState);
                // Send it again, anyway
                return this.curState;

            } else {
                // Default, assume the connection has been lost
                return State.DISCONNECTED;
            }
        }
    }


    /**
     * Get the current connection state, checking with the system as necessary.
     */
    public State getCurrentState() {
        if (this.curState == null) {
            Bundle xInfo = new Bundle();

            this.curState = this.interpretState(xInfo);
        }
        return this.curState;
    }


    private void populateNetworkDetails() {
        if (this.wifiConnected) {
            WifiManager wifi = this.ctx.getSystemService(WifiManager.class);
            if (wifi != null) {
                this.lastSsid = wifi.getConnectionInfo().getSSID().replace("\"", "");
                this.analytics.add("ssid", this.lastSsid); // they get quotes for no reason
            }
        } else {
            // Use what was cached at the time of disconnect
            this.analytics.add("ssid", this.lastSsid);
        }

        if (this.mobileConnected) {
            TelephonyManager teleMan = this.ctx.getSystemService(TelephonyManager.class);
            if (teleMan != null) {
                this.analytics.add("netOp", teleMan.getNetworkOperator());
                this.analytics.add("netOpName", teleMan.getNetworkOperatorName());

                // getDataNetworkType() only exists on API 24 and up
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.analytics.add("netType", teleMan.getDataNetworkType());
                } else {
                    this.analytics.add("netType", teleMan.getNetworkType());
                }
            }

        } else {
            this.analytics.add("netOp", "");
            this.analytics.add("netOpName", "");
            this.analytics.add("netType", 0L);
        }
    }


    /**
     * Poll connection types to determine whether we are (still) connected (and how).
     */
    private void queryInitialNetworkState() {
        this.wifiConnected = false;
        this.mobileConnected = false;
        this.vpnPresent = false; // We don't really know, yet

        final Network[] networks = this.conMan.getAllNetworks();

        for (final Network network : networks) {
            final NetworkCapabilities caps = this.conMan.getNetworkCapabilities(network);

            // Because we may have a properties snapshot whose network no longer matters to the
            // running system.
            if (caps != null) {
                Log.d(ConnectionWatcher.LOG_ID,
                      "queryInitialNetworkState(" + network + "): caps=" + caps);

                // Only validated networks with Internet access count; a VPN on one of them is noted separately.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        this.wifiConnected = true;
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        this.mobileConnected = true;
                    }

                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        this.vpnPresent = true;
                    }
                }
            }  // else done...
        }

        Log.d(ConnectionWatcher.LOG_ID, "Wi-Fi connected: " + this.wifiConnected + "; Mobile connected: "
                + this.mobileConnected);

        // Slightly nested conditionals for sync-ing current state and analytics content. Bias towards Wi-Fi in the name
        // we send out.
        String adState;

        if (this.wifiConnected) {
            adState = this.mobileConnected ? "Wi-Fi|Mobile" : "Wi-Fi";
        } else {
            this.lastSsid = "";
            adState = this.mobileConnected ? "Mobile" : "None";
        }

        // To assign the "best" state...
        this.curState = this.wifiConnected || this.mobileConnected ? State.CONNECTED : State.DISCONNECTED;

        this.populateNetworkDetails();
        this.analytics.add("state", "app start");
        this.analytics.add("currentConnection", adState);
        this.analytics.add("vpnActive", this.vpnPresent);
        this.analytics.allDataCollected();
    }


    /**
     * Convert a raw {@link Intent} coming in on the {@link BroadcastReceiver} because of a potential connection
     * change, and funnel out to {@link #send(State, Bundle)}.
     *
     * @param ctx  context; not used
     * @param info Intent with <i>hopefully</i> some data.
     */
    @Override
    public void onReceive(final Context ctx, final Intent info) {
        if (info == null) {
            Log.e(ConnectionWatcher.LOG_ID, "onReceive(): Received null intent");
            return;
        }

        final String action = info.getAction();
        if (action == null) {
            Log.e(ConnectionWatcher.LOG_ID, "onReceive(): Received null action");
            return;
        }

        // Just the one now...
        if (TextUtils.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Log.d(ConnectionWatcher.LOG_ID, "Received " + WifiManager.WIFI_STATE_CHANGED_ACTION);

            final int wifiExtra = info.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            final Bundle extra = new Bundle();

            extra.putInt("wifi_radio_state_change", wifiExtra);

            this.send(State.INFO, extra);

        } else {
            // Unknown.
            Log.e(ConnectionWatcher.LOG_ID, "onReceive(): Unexpected intent action " + action);
        }
    }


    public void removeHandler(final EventHandler handler) {
        synchronized (this.handlerLock) {
            this.handlers.remove(handler);
        }
    }


    /**
     * Checks the networks again, as after a failed upload, and sends the state found when it
     * differs from the current one, or always when forced.
     *
     * @param blob  Extras to send with the state; null for none.
     * @param force Whether to send the state even when it has not changed.
     */
    void testConnection(final Bundle blob, final boolean force) {
        boolean connected = false;
        for (final Network network : this.conMan.getAllNetworks()) {
            final NetworkCapabilities caps = this.conMan.getNetworkCapabilities(network);
            connected |= caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        final State state = connected ? State.CONNECTED : State.DISCONNECTED;
        if (force || state != this.curState) {
            this.curState = state;
            this.send(state, blob);
        }
    }


    /**
     * Create health event archive copies and matching event via {@link EventHandler}, using the specified parameters.
     * <p/>
     * <p>Uses <code>state.name().toLowerCase()</code> as the "subtype" argument for matching actions.</p>
     * <p/>
     * <p>Note: if you make <code>onEvent()</code> calls, make sure they happen on the main thread!</p>
     *
     * @param state The current connection state to use to formulate the message, including the event subtype.
     * @param blob  Optional pre-built Bundle to send with the message. One will be created, anyway.
     */
    protected void send(final State state, final Bundle blob) {
        final String stringState = state.name().toLowerCase();
        final Bundle bundle;

        if (blob == null) {
            bundle = new Bundle();
        } else {
            bundle = new Bundle(blob);
        }

        // May be redundant, but ensures that even the "archive" version has the subtype embedded.
        bundle.putString("subtype", stringState);

        // Send the event out as a health event.
        new SimpleTemporaryServiceConnection(this.ctx,
                                             new SimpleServiceCommand[] { new HealthEventCommand
                                                     ("connectivity", bundle) })
                .begin();

        // Repeat for any handlers that might registered live
        HashMap<EventHandler, JSONObject> handlersCopy;
        synchronized (this.handlerLock) {
            // Make a copy of the current handlers and do processing under no lock to prevent deadliness
            final Set<EventHandler> keys = this.handlers.keySet();
            handlersCopy = new HashMap<>(keys.size());

            for (final EventHandler handler : keys) {
                if (handler.canReceiveEvent(ConnectionWatcher.EVENT_TYPE, stringState)) {
                    handlersCopy.put(handler, this.handlers.get(handler));
                }
            }
        }

        // Handlers hear events on the main thread, as addHandler's first event does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (final EventHandler handler : handlersCopy.keySet()) {
                    JSONObject actionCluster = handlersCopy.get(handler);

                    try {
                        handler.onEvent(ConnectionWatcher.EVENT_TYPE, stringState, actionCluster, bundle);

                    } catch (Exception e) {
                        Log.e(ConnectionWatcher.LOG_ID,
                              "Exception sending event " + stringState + " to " + handler + " with " + actionCluster);
                    }
                }
            }
        });
    }


    public interface EventHandler {
        /**
         * Event types this handler can receive.
         *
         * @param type    Should be equal to {@link ConnectionWatcher#EVENT_TYPE}.
         * @param subtype One of {@link ConnectionWatcher.State}, lower-cased.
         * @return <code>true</code> iff this handler can receive the message.
         */
        boolean canReceiveEvent(final String type, final String subtype);

        void onEvent(final String type, final String subtype, final JSONObject action, final Bundle extra);
    }
}
