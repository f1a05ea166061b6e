/*
 * Puts an analytics URL override and the stem URL straight into preferences, then starts on the
 * "net" screen. It feeds every registered network callback a Wi-Fi capabilities change and expects
 * "Online" on the scene plus a connectivity analytics post mentioning "Wi-Fi connect". It then
 * sends each callback a loss and expects "Offline".
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
    @Test
    public void returnReachesTheSceneAndConnectivityAnalyticsLossReachesTheScene() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("vars", Context.MODE_PRIVATE).edit()
                .putString("vbiv3_url_override", "http://127.0.0.1:8765/analytics").commit();
        ctx.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("cmx_stem_url", "http://127.0.0.1:8765/stem/demo/").commit();
        AppRun app = new AppRun(AppRun.launcherIntent().putExtra("startScreen", "net"), false);
        // A condition that never holds just runs the app for 3000 ms, giving it time to register
        // its network callbacks before they are read below.
        app.runUntil(() -> false, 3000);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // Taken before the callbacks fire, so only posts caused by them are checked.
        long mark = AppRun.postsMark();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onCapabilitiesChanged(network, AppRun.wifi());
        assertTrue("online scene", app.runUntil(() -> app.onScreen("Online") != null, 60000));
        assertTrue(app.runUntil(() -> AnalyticsFlowTest.posted(mark, "connectivity")
                && AppRun.postsSince(mark).contains("Wi-Fi connect"), 30000));

        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks())
            cb.onLost(network);
        assertTrue("loss reaches the scene", app.runUntil(() -> app.onScreen("Offline") != null, 10000));
    }
}
