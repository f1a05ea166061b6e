package com.welvatro.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DnsBlockingTest {
    @Test
    public void dnsAddressesStartTheBlockAndDnsVpnServices() throws Exception {
        AppRun app = AppRun.withStem("http://127.0.0.1:8765/stem/kiosk/", AppRun.launcherIntent());
        assertTrue(app.runUntil(() -> app.onScreen("Welcome") != null, 60000));
        Robolectric.buildService(IdleService.class).create();
        List<Intent> started = AppRun.startedServices();
        assertTrue(started.stream().anyMatch(i -> i.getComponent().getClassName().equals(BlockService.class.getName())));
        // findFirst().get() throws if no START intent for the VPN service was recorded, which
        // fails the test.
        Intent vpn = started.stream().filter(i -> i.getComponent().getClassName().equals(DnsVpnService.class.getName())
                && "START".equals(i.getAction())).findFirst().get();
        assertArrayEquals(new String[] {"127.0.0.53"}, vpn.getStringArrayExtra("DNS_URLS"));
        // Flags 0 and start id 1 run onStartCommand; no assertion follows, so only an exception
        // there fails the test.
        Robolectric.buildService(BlockService.class).create().startCommand(0, 1);
    }
}
