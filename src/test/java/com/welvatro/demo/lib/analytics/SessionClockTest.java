package com.welvatro.demo.lib.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.welvatro.demo.IdleService;
import com.welvatro.util.TimeSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionClockTest {
    @Test
    public void rebootOffTimeAndInteractionsLeftForAnotherAppStayOnOneClockWhateverTheServerClock() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // the server's clock is an hour ahead of the device's
        TimeSync.adjustError(now, now + 3600000, now);
        SharedPreferences analytics = ctx.getSharedPreferences("analytics", Context.MODE_PRIVATE);
        analytics.edit().putLong("sessionCurrentSid", 1).putLong("sessionCurrentStartTime", TimeSync.currentTimeMillis()).commit();
        // the idle service's pulse records when the session was last alive
        Robolectric.buildService(IdleService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // the device reboots at once, its elapsed time starting again
        analytics.edit().putLong(SessionAnalytics.PREFSKEY_LAST_ELAPSED_TIME, Long.MAX_VALUE).commit();

        SessionAnalytics session = SessionAnalytics.getInstance(ctx);
        assertTrue("reboot seen", analytics.contains("sessionOffDuration"));
        assertTrue(analytics.getLong("sessionOffDuration", 0) < 60000);

        // a face seen, then the visitor leaves for another app
        session.setSessionType("face-detect");
        session.beginOutsideTime();
        session.setSessionType("");
        long face = analytics.getLong("sessionFaceDuration", -1);
        assertTrue("face duration " + face, face >= 0 && face < 60000);
    }
}
