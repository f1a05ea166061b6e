/*
 * Sends a sticky battery broadcast and checks the battery map that Metrics fills. The map holds
 * level over scale as a fraction, the raw temperature, the charging state and the charge type, and
 * the test also checks the cached battery intent.
 */
package com.welvatro.demo.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {
    @Test
    public void batteryMapHasTheTypesTheHealthServiceReads() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Because the broadcast is sticky, registering for ACTION_BATTERY_CHANGED returns this
        // intent at once.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 253)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // Fetching the battery info first lets getBatteryInfo(null) answer from it below.
        Metrics.getNewBatteryInfo(ctx, null);
        Map<String, Object> m = new HashMap<>();
        Metrics.addBatteryAndChargeAndDockInfo(ctx, m);
        // 45 / 100 gives 0.45.
        assertEquals(0.45f, (Float) m.get("batteryPct"), 1e-6);
        // The temperature stays in the broadcast's tenths of a degree: 253, not 25.3.
        assertEquals(253, (int) (Integer) m.get("batteryTemp"));
        assertEquals(true, m.get("isCharging"));
        assertEquals("usb", m.get("chargeType"));
        assertEquals(45, Metrics.getBatteryInfo(null).getInt(BatteryManager.EXTRA_LEVEL));
    }
}
