package com.welvatro.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    static void call(WebView web, String method, String... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_bridge_");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void packagePageLoadsItsBridgeRunsActionsFaceEventsReachItDeviceRegisters() throws Exception {
        AppRun app = AppRun.configured(AppRun.launcherIntent().putExtra("startScreen", "web"));
        assertTrue(app.runUntil(() -> app.find(WebView.class) != null, 60000));
        WebView page = app.find(WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("_DEFAULT__page.html"));
        call(page, "action", "[[\"setvar\", \"wstate\", \"From page\"]]");
        assertTrue(app.runUntil(() -> app.onScreen("From page") != null, 5000));

        ServiceController<visionService> camera = Robolectric.buildService(visionService.class).create().startCommand(0, 1);
        assertTrue("face detected", app.runUntil(() -> "javascript:showFace()".equals(shadowOf(page).getLastEvaluatedJavascript()), 5000));
        camera.destroy();
        assertTrue("face gone", app.runUntil(() -> "javascript:hideFace()".equals(shadowOf(page).getLastEvaluatedJavascript()), 5000));

        long mark = AppRun.postsMark();
        WebView studio = AppRun.find(((android.view.ViewGroup) page.getParent()).getChildAt(1), WebView.class);
        call(studio, "addDevice", "Demo phone", "key-123");
        assertTrue(app.runUntil(() -> AppRun.postsSince(mark).contains("/api/v3/devices"), 10000));
        String posted = AppRun.postsSince(mark);
        assertTrue(posted, posted.contains("key-123") && posted.contains("Demo phone"));
    }
}
