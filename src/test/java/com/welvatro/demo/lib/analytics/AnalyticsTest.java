package com.welvatro.demo.lib.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvatro.demo.AppRun;
import com.welvatro.demo.lib.ApkConfig;
import com.welvatro.demo.lib.analytics.db.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void enabledTypeStoresAndPostsItsEventDisabledStoresNothing() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ApkConfig.init(ctx);
        EventStore store = EventStore.getInstance(ctx);
        InfoAnalytics.getInstance(ctx).setInfo(ctx, "kiosk", "store-1");
        Thread.sleep(500);
        assertEquals(0, store.eventsToDeliverNow().size());

        long mark = AppRun.postsMark();
        // with an override that is no URL, and none in the config, the event waits
        ctx.getSharedPreferences("vars", Context.MODE_PRIVATE).edit().putString("vbiv3_url_override", "not a url").commit();
        BatteryAnalytics battery = BatteryAnalytics.getInstance(ctx);
        battery.add("batteryPct", 45.0);
        battery.add("isCharging", true);
        battery.allDataCollected();
        Thread.sleep(500);
        ctx.getSharedPreferences("vars", Context.MODE_PRIVATE).edit()
                .putString("vbiv3_url_override", "http://127.0.0.1:8765/analytics").commit();
        battery.allDataCollected();
        long end = System.currentTimeMillis() + 15000;
        while (!AppRun.postsSince(mark).contains("batteryPct") && System.currentTimeMillis() < end)
            Thread.sleep(100);
        String posted = AppRun.postsSince(mark);
        assertTrue(posted, posted.contains("\"path\":\"/analytics\"") && posted.contains("\\\"type\\\":\\\"battery\\\""));
        while (!store.eventsToDeliverNow().isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertEquals("a 200 deletes the sent events", 0, store.eventsToDeliverNow().size());
    }
}
