package com.welvatro.demo;

import android.app.Notification;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.welvatro.util.Log;

import java.io.IOException;

/**
 * DNS blocking: START opens a VPN whose DNS servers are the DNS_URLS given, so that every name
 * lookup goes through them; STOP closes it.
 */
public class DnsVpnService extends VpnService {
    private static final String LOG_ID = "DnsVpnService";
    private ParcelFileDescriptor vpn;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        close();
        if (intent != null && "START".equals(intent.getAction())) {
            startForeground(1, new Notification.Builder(this, "bg").setSmallIcon(R.drawable.ic_stat_name)
                    .setContentTitle(getString(R.string.app_name)).build());
            Builder builder = new Builder().setSession("DNS").addAddress("10.0.0.2", 32);
            for (String dns : intent.getStringArrayExtra("DNS_URLS"))
                builder.addDnsServer(dns);
            vpn = builder.establish();
            Log.i(LOG_ID, "DNS VPN " + (vpn != null ? "up" : "not allowed"));
            return START_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    private void close() {
        try {
            if (vpn != null)
                vpn.close();
        } catch (IOException e) {
            Log.e(LOG_ID, "Can't close the VPN", e);
        }
        vpn = null;
    }
}
