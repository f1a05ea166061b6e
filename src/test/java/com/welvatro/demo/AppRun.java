package com.welvatro.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatro.demo.lib.fragments.PromptDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Runs MainTab as a device would: launched from the launcher, on a validated Wi-Fi network,
 * against the CMX stand-in, with the first-run prompt answered as a user types.
 */
public class AppRun {
    public final ActivityController<MainTab> controller;

    public AppRun(Intent intent) {
        this(intent, true);
    }

    public AppRun(Intent intent, boolean online) {
        if (Boolean.getBoolean("applog"))
            ShadowLog.stream = System.out;
        if (online)
            connect();
        controller = Robolectric.buildActivity(MainTab.class, intent).setup();
    }

    /** An app that already knows its account: no first-run prompt. */
    public static AppRun configured(Intent intent) {
        return withStem("http://127.0.0.1:8765/stem/demo/", intent);
    }

    public static AppRun withStem(String stemUrl, Intent intent) {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_config", Context.MODE_PRIVATE).edit()
                .putString("cmx_stem_url", stemUrl).commit();
        return new AppRun(intent);
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainTab.class);
    }

    /** Reports a validated Wi-Fi network with internet access. */
    public static void connect() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi());
    }

    public static NetworkCapabilities wifi() {
        return validated(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** A validated network with internet access over the transport. */
    public static NetworkCapabilities validated(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        return caps;
    }

    /** Whether an alert dialog with the message has been shown. */
    public static boolean dialogShown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && message.contentEquals(((ShadowAlertDialog) shadowOf(d)).getMessage()))
                return true;
        return false;
    }

    /** The services started since the last call, in order. */
    public static List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            started.add(i);
        return started;
    }

    public MainTab activity() {
        return controller.get();
    }

    /** The latest prompt for the account, or null while none shows. */
    public PromptDialogFragment prompt() {
        PromptDialogFragment latest = null;
        for (Fragment f : activity().getFragmentManager().getFragments())
            if (f instanceof PromptDialogFragment && f.getView() != null && f.isAdded() && !f.isRemoving())
                latest = (PromptDialogFragment) f;
        return latest;
    }

    /** Types the account into the prompt and presses its button. */
    public void answerPrompt(String account) {
        View v = prompt().getView();
        ((EditText) v.findViewById(android.R.id.text1)).setText(account);
        ((Button) findView(v, "Download configuration")).performClick();
        // the answered prompt goes away at once, before a fast reply can come back
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds or timeoutMs pass. */
    public boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean())
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Touches the view's centre, down then up, as a finger does. */
    public void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View root = activity().getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Where the CMX stand-in's post log ends now. */
    public static long postsMark() {
        return POSTS.length();
    }

    /** What the CMX stand-in was posted since the mark. */
    public static String postsSince(long mark) {
        byte[] all;
        try {
            all = POSTS.exists() ? Files.readAllBytes(POSTS.toPath()) : new byte[0];
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new String(all, (int) Math.min(mark, all.length), (int) Math.max(0, all.length - mark), StandardCharsets.UTF_8);
    }

    static final File POSTS = new File("target/cmx-posts.log");

    /**
     * Starts a CMX stand-in of the test's own on the port, serving a copy of the content that the
     * test may change as a publisher would; it logs to the same post log and stops with the JVM.
     */
    public static Path ownServer(int port) throws Exception {
        Path from = Paths.get("stubs/cmx/content"), content = Files.createTempDirectory(Paths.get("target"), "cmx-content");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, content.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        File out = new File("target/cmx-" + port + ".log");
        Process server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/cmx/CmxServer.java",
                String.valueOf(port), content.toString(), POSTS.getPath()).redirectErrorStream(true).redirectOutput(out).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !(out.exists() && new String(Files.readAllBytes(out.toPath())).contains("CMX stand-in on")); i++)
            Thread.sleep(100);
        return content;
    }

    /** The first view of the class on the window, or null. */
    public <T extends View> T find(Class<T> type) {
        return find(activity().getWindow().getDecorView(), type);
    }

    static <T extends View> T find(View v, Class<T> type) {
        return type.cast(first(v, type::isInstance));
    }

    /** The view showing text on the window, or null. */
    public View onScreen(String text) {
        return findView(activity().getWindow().getDecorView(), text);
    }

    static View findView(View v, String text) {
        return first(v, w -> w instanceof TextView && text.contentEquals(((TextView) w).getText()) && w.isShown());
    }

    /** The first view of the tree, depth first, that matches, or null. */
    static View first(View v, Predicate<View> matches) {
        if (matches.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = first(((ViewGroup) v).getChildAt(i), matches);
                if (found != null)
                    return found;
            }
        return null;
    }
}
