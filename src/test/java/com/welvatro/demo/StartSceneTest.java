/*
 * Checks three ways of choosing the start scene in one run. A deep link intent to MainTab opens
 * the second scene. A desk dock broadcast switches to the docked variant. An NFC tag of the demo
 * MIME type, delivered as a new intent, switches to the promo variant.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartSceneTest {
    @Test
    public void deepLinkDockAndNfcTagPickTheScene() throws Exception {
        AppRun app = AppRun.configured(new Intent(Intent.ACTION_VIEW, Uri.parse("ism-demo://screen/second"))
                .setClass(RuntimeEnvironment.getApplication(), MainTab.class));
        assertTrue("deep link", app.runUntil(() -> app.onScreen("Second scene") != null, 60000));

        app.activity().sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT)
                .putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_DESK));
        assertTrue("dock variant", app.runUntil(() -> app.onScreen("Docked scene") != null, 20000));

        NdefMessage tag = new NdefMessage(NdefRecord.createMime("application/x-demo", "promo".getBytes()));
        // The activity is paused before the new intent and resumed after it, which is the
        // lifecycle an activity that is already running goes through when an intent is sent to it.
        app.controller.pause().newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag})).resume();
        assertTrue("NFC variant", app.runUntil(() -> app.onScreen("Promo scene") != null, 20000));
    }
}
