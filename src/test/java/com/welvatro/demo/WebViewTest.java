/*
 * Opens the web start screen and drives the package page through its JavaScript bridge. An action
 * call sets a variable that shows on screen. The link and file access settings are checked, and a
 * JS prompt whose dialog is cancelled must still be answered. A started vision service makes the
 * page show a face, speech results become page commands, and destroying the service hides the
 * face. Last, the second WebView calls addDevice, and the test checks the posted device request.
 */
package com.welvatro.demo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Calls a bridge method by name through reflection. The signature it looks up has one String
     * parameter per argument, and the target is the object registered under _bridge_.
     */
    static void call(WebView web, String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_bridge_");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // Lets the call go through even when the bridge class itself is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void packagePageLoadsItsBridgeRunsActionsFaceEventsAndVoiceCommandsReachItDeviceRegisters() throws Exception {
        // the device has a speech recogniser
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName recogniser = new ComponentName("com.example.speech", "com.example.speech.Recogniser");
        pm.addServiceIfNotPresent(recogniser);
        // With the recognition intent filter registered, the recogniser is found as a speech
        // service the app can use.
        pm.addIntentFilterForService(recogniser, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "web"));
        assertTrue(app.runUntil(() -> app.find(WebView.class) != null, 60000));
        WebView page = app.find(WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("_DEFAULT__page.html"));
        call(page, "action", "[[\"setvar\", \"wstate\", \"From page\"]]");
        assertTrue(app.runUntil(() -> app.onScreen("From page") != null, 5000));
        // true means the client takes over the load, so a plain http link is kept out of the view.
        assertTrue("links stay on https and file pages", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/"));
        assertFalse("a file page reaches no other origin unasked", page.getSettings().getAllowUniversalAccessFromFileURLs());
        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "file:///page.html", "Your name?", "", prompt);
        // Cancelling the dialog, as the back key does, must still complete the JS prompt so the
        // page is not left waiting.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertTrue("a prompt left by back is answered", app.runUntil(() -> shadowOf(prompt).wasCancelled(), 2000));

        // startCommand(0, 1) delivers a start with no flags and start id 1.
        ServiceController<visionService> camera = Robolectric.buildService(visionService.class).create().startCommand(0, 1);
        assertTrue("face detected", app.runUntil(() -> "javascript:showFace()".equals(shadowOf(page).getLastEvaluatedJavascript()), 5000));
        ShadowSpeechRecognizer ear = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        ear.triggerOnRmsChanged(12);
        // Moves the clock so that the two RMS readings are 2500 ms apart.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        ear.triggerOnRmsChanged(12);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("next")));
        // A confidence of 0.9 goes with the one hypothesis, next.
        heard.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] {0.9f});
        ear.triggerOnResults(heard);
        assertTrue("voice command", app.runUntil(() -> "javascript:onCommand('next')".equals(shadowOf(page).getLastEvaluatedJavascript()), 5000));
        // Destroying the service ends face detection, and the page is then told hideFace.
        camera.destroy();
        assertTrue("face gone", app.runUntil(() -> "javascript:hideFace()".equals(shadowOf(page).getLastEvaluatedJavascript()), 5000));

        long mark = AppRun.postsMark();
        // The studio page is the second child of the page's parent view.
        WebView studio = AppRun.find(((android.view.ViewGroup) page.getParent()).getChildAt(1), WebView.class);
        call(studio, "addDevice", "Demo phone", "key-123");
        assertTrue(app.runUntil(() -> AppRun.postsSince(mark).contains("/api/v3/devices"), 10000));
        String posted = AppRun.postsSince(mark);
        assertTrue(posted, posted.contains("key-123") && posted.contains("Demo phone"));
    }
}
