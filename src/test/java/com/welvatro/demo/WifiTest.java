/*
 * Starts the net screen while the device is online over the mobile network. It checks that the
 * Wi-Fi profile from the config is added with its SSID and its key in plain text, and that it is
 * enabled. It then checks that Leave turns Wi-Fi off, and that Join turns it back on and enables
 * the same network without disabling the others.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    @Test
    public void profilesFromTheConfigAreAddedWithTheirKeyDecryptedAndEnabledActionsJoinAndLeave() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The stem URL is put in the app's config preferences before launch.
        ctx.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("cmx_stem_url", "http://127.0.0.1:8765/stem/demo/").commit();
        // online through the mobile network, not on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A validated cellular network puts the app online while it is not on Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), AppRun.validated(NetworkCapabilities.TRANSPORT_CELLULAR));
        AppRun app = new AppRun(AppRun.launcherIntent().putExtra("startScreen", "net"), false);
        assertTrue(app.runUntil(() -> app.onScreen("Join") != null, 60000));

        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager radio = shadowOf(wifi);
        assertTrue("profile enabled", app.runUntil(() -> radio.getLastEnabledNetwork() != null, 10000));
        // The last enabled network is a pair of network id and disableOthers flag, and the id
        // looks up the stored profile.
        WifiConfiguration store = radio.getWifiConfiguration(radio.getLastEnabledNetwork().first);
        // WifiConfiguration keeps the SSID and the key wrapped in double quotes.
        assertEquals("\"StoreGuest\"", store.SSID);
        assertEquals("decrypted key", "\"shelf-guest-2026\"", store.preSharedKey);

        app.tap(app.onScreen("Leave"));
        assertTrue(app.runUntil(() -> !wifi.isWifiEnabled(), 5000));
        app.tap(app.onScreen("Join"));
        // Join must both turn Wi-Fi on and enable a network with disableOthers false.
        assertTrue(app.runUntil(() -> wifi.isWifiEnabled() && !radio.getLastEnabledNetwork().second, 5000));
        // The network that was joined is the profile added from the config, not a new one.
        assertEquals(store.networkId, (int) radio.getLastEnabledNetwork().first);
        assertFalse(radio.getLastEnabledNetwork().second);
    }
}
