/*
 * Runs as a single Robolectric test that prints what the app does rather than asserting. Log lines
 * recorded during app start are printed first, and later log output goes straight to standard
 * output. A GameServer serves a folder, set by the server property and by default stubs/server, on
 * the configured port. The run either waits up to 60 seconds for the launcher to start an activity
 * or builds the named class directly, and in both cases builds the target from its intent. It
 * replays calls only into an EgretActivity. The server is stopped in finally, however the run
 * ends.
 */
package com.melvetro.game001;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.melvetro.game.utils.StreamUtils;
import com.sun.net.httpserver.HttpServer;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start in Robolectric, as a user runs it, kept out of the normal test run:
 * mvn test -Dtest=Start [-Dcalls=FILE] [-Dactivity=CLASS]. It serves stubs/server on the port
 * of R.string.host, starts the launcher (or CLASS, as am start does), follows the hand-over,
 * plays the page's bridge calls from FILE (a line each: interface name, a space, the message),
 * then presses Back. The app's log goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Lines logged before the stream is set, such as those from application start, would
        // otherwise never be printed.
        ShadowLog.getLogs().forEach(System.out::println);
        ShadowLog.stream = System.out;
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Only the port is taken from R.string.host; the folder comes from the server property.
        HttpServer server = GameServer.start(new File(System.getProperty("server", "stubs/server")),
                Uri.parse(app.getString(R.string.host)).getPort());
        try {
            // The user's tap on the permission dialog.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
            String activity = System.getProperty("activity", "");
            Intent intent;
            if (activity.isEmpty()) {
                ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
                // Sixty-second cap on waiting for the launcher's hand-over.
                long end = System.currentTimeMillis() + 60_000;
                while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                intent = shadowOf(app).getNextStartedActivity();
                System.out.println("start: activity started " + intent);
                // Lists every file stored under the preload path after the launcher has run.
                StreamUtils.getFiles(new File(EgretActivity.preloadPath)).forEach(f -> System.out.println("start: stored " + f));
                // If nothing was started in time, the run ends without failing, and finally still
                // stops the server.
                if (intent == null) return;
                // The launcher is paused and stopped, as Android does when a new activity covers
                // it.
                launch.pause().stop();
            } else {
                intent = new Intent(app, Class.forName(activity));
            }
            // The class is taken from the intent's component, so both branches go on the same way.
            Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> game = Robolectric.buildActivity(target, intent).setup();
            System.out.println("start: reached " + target.getName());
            String calls = System.getProperty("calls", "");
            // Only an EgretActivity has nativeAndroid, so calls are skipped for any other target.
            if (game.get() instanceof EgretActivity && !calls.isEmpty()) {
                for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
                    if (line.isEmpty()) continue;
                    int space = line.indexOf(' ');
                    String name = space < 0 ? line : line.substring(0, space);
                    System.out.println("start: page calls " + line);
                    ((EgretActivity) game.get()).nativeAndroid.callFromPage(name, space < 0 ? "" : line.substring(space + 1));
                    // Idling runs the tasks the call posted before any started activities are
                    // listed.
                    shadowOf(Looper.getMainLooper()).idle();
                    printStarted(app);
                }
            }
            // A pause and resume pass reaches the activity's lifecycle handlers before Back is
            // pressed.
            game.pause().resume();
            game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            System.out.println("start: after Back, finishing=" + game.get().isFinishing());
            game.pause().stop().destroy();
        } finally {
            server.stop(0);
        }
    }

    private static void printStarted(android.app.Application app) {
        Intent started;
        // getNextStartedActivity removes each intent it returns, so the loop drains every intent
        // started by the last call.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("start: activity started " + started + " extras=" + started.getExtras());
            // A chooser intent carries the real intent in EXTRA_INTENT, which is printed with its
            // extras.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) System.out.println("start:   with " + inner + " extras=" + inner.getExtras());
            // Only WebViewActivity intents are built, to show which URL its WebView loaded.
            if (new ComponentName(app, WebViewActivity.class).equals(started.getComponent())) {
                Activity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
                WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
                System.out.println("start: WebViewActivity shows " + webView.getUrl());
            }
        }
    }
}
