/*
 * Drives MainActivity, and DebugActivity once, in Robolectric with both permissions granted and
 * preloadPath set to /store. Page-to-native bridge calls go through nativeAndroid.callFromPage.
 * What the activity sends back is read from EgretNative log lines of the form "to page NAME
 * MESSAGE". Replies to keyed calls arrive on external::ret as JSON carrying the caller's key and a
 * message. Analytics effects are read from the AppLog log lines.
 */
package com.melvetro.game001;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The initialize log shows this value with a slash appended.
        EgretActivity.preloadPath = "/store";
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** What the page was sent on name, the last time. */
    private static String toPage(String name) {
        // Matching the name plus a trailing space keeps one name from matching another that merely
        // starts the same way; null means nothing was sent.
        List<String> sent = logs("EgretNative").stream().filter(m -> m.startsWith("to page " + name + " "))
                .collect(Collectors.toList());
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).substring(("to page " + name + " ").length());
    }

    private static String answer(String key) throws Exception {
        // Checking the key ties the reply to the request that asked for it.
        JSONObject ret = new JSONObject(toPage("external::ret"));
        assertEquals(key, ret.getString("key"));
        return ret.getString("message");
    }

    private static MainActivity page(MainActivity activity, String name, String message) {
        // The test fails unless callFromPage accepts the call by returning true; the activity is
        // returned so calls can be chained.
        assertTrue(activity.nativeAndroid.callFromPage(name, message));
        return activity;
    }

    private static MainActivity game() {
        // setup runs create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void gameScreenStartsEngineWithLoadingOverlay() {
        MainActivity activity = game();
        // MainActivity starts the engine with FPS display and cache clearing off.
        assertEquals("initialize " + EgretActivity.entry + " preloadPath=/store/ showFPS=false clearCache=false",
                logs("EgretNative").get(0));
        FrameLayout root = activity.nativeAndroid.getRootFrameLayout();
        // The engine's root layout is the first child of the content view.
        assertEquals(root, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(100, ((ProgressBar) root.findViewById(R.id.process)).getProgress());
        // The overlay shows full progress and a message until the page sends loadComplete.
        assertEquals("初始化中", ((TextView) root.findViewById(R.id.message)).getText().toString());
        // AppLog is initialised with these settings, in the format of InitConfig.toString.
        assertTrue(logs("AppLog").contains("init YOUR_APP_ID android uriConfig=0 enablePlay=true abEnable=true autoStart=true"));
    }

    @Test
    public void gameScreenAsksForMissingPermissionsThenInits() {
        // With one permission denied, the activity asks for both and leaves the root layout empty
        // until an answer comes.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = game();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, asked);
        assertEquals(0, activity.nativeAndroid.getRootFrameLayout().getChildCount());
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After both are granted, one child is added to the root layout.
        assertEquals(1, activity.nativeAndroid.getRootFrameLayout().getChildCount());
    }

    @Test
    public void debugScreenTurnsOnFpsAndCacheClearing() {
        // DebugActivity turns on the FPS display and cache clearing.
        Robolectric.buildActivity(DebugActivity.class).setup();
        assertEquals("initialize " + EgretActivity.entry + " preloadPath=/store/ showFPS=true clearCache=true",
                logs("EgretNative").get(0));
    }

    @Test
    public void bridgeEchoesAndLogsEngineEvents() {
        MainActivity activity = page(game(), "sendToNative", "hi");
        // sendToNative replies on sendToJS with the message prefixed by "Get message: ".
        assertEquals("Get message: hi", toPage("sendToJS"));
        page(activity, "@onState", "s");
        page(activity, "@onError", "e");
        page(activity, "@onJSError", "j");
        // subList(1, 4) skips the first EgretActivity log line and checks that the three engine
        // events are logged in order.
        assertEquals(List.of("Get @onState: s", "Get @onError: e", "Get @onJSError: j"), logs("EgretActivity").subList(1, 4));
    }

    @Test
    public void writeFileThenReadFileUnderExternalStorage() throws Exception {
        // Here param is a JSON string that itself holds JSON; at 462 it is a plain object, and
        // both forms are accepted. Paths are taken relative to external storage.
        MainActivity activity = page(game(), "writeFile", "{\"key\":\"w\",\"param\":\"{\\\"path\\\":\\\"/save.txt\\\",\\\"content\\\":\\\"level=3\\\"}\"}");
        assertEquals("true", answer("w"));
        assertEquals("level=3", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "save.txt").toPath())));
        page(activity, "readFile", "{\"key\":\"r\",\"param\":{\"path\":\"/save.txt\"}}");
        assertEquals("level=3", answer("r"));
    }

    @Test
    public void fileCallsRefuseEscapesAnswerEmptyForMissingAndIgnoreNonJson() throws Exception {
        // A path that climbs out of external storage gets false, and nothing is written to the
        // parent folder.
        MainActivity activity = page(game(), "writeFile", "{\"key\":\"w\",\"param\":{\"path\":\"/../x.txt\",\"content\":\"x\"}}");
        assertEquals("false", answer("w"));
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "x.txt").exists());
        page(activity, "readFile", "{\"key\":\"r\",\"param\":{\"path\":\"/missing.txt\"}}");
        // A missing file gives an empty message, not an error.
        assertEquals("", answer("r"));
        page(activity, "readFile", "not json");
        page(activity, "writeFile", "not json");
        page(activity, "nativeConfig", "not json");
        // The three non-JSON calls send no reply, so the last reply is still the one for r.
        assertEquals("", answer("r"));
    }

    @Test
    public void nativeConfigAnswersVersionsAndPreloadPath() throws Exception {
        Global.clientVersionName = "1.0.104";
        Global.configVersion = "7";
        page(game(), "nativeConfig", "{\"key\":\"c\"}");
        JSONObject config = new JSONObject(answer("c"));
        // release carries the preload path with its slash, and no_loading is true.
        assertEquals("1.0.104 7 /store/ true", config.get("version") + " " + config.get("configVersion") + " "
                + config.get("release") + " " + config.get("no_loading"));
    }

    @Test
    public void gameReportsReachTheirAnalyticsCalls() {
        MainActivity activity = game();
        String[] reports = {"{\"cate\":\"register\",\"succ\":false}", "{\"cate\":\"login\"}", "{\"cate\":\"uuid\",\"id\":\"p1\"}",
                "{\"cate\":\"init\",\"honey\":10,\"args\":{\"level\":1}}", "{\"cate\":\"honey_reward\",\"honey\":5}",
                "{\"cate\":\"honey_collect\",\"honey\":3}", "{\"cate\":\"play\",\"args\":{\"level\":2}}", "{\"cate\":\"collect\",\"duration\":60}"};
        // Each report is sent as its own bridge call, in order.
        for (String report : reports) page(activity, "gameReport", report);
        // subList(2, 11) skips the init and onResume lines. Eight reports give nine lines, so one
        // report makes two calls. args objects appear as maps, and a missing args gives {}.
        assertEquals(List.of("register android false", "login login true", "purchase honey honey 000 1 android ¥ true 1",
                "setUserUniqueID p1", "gameInitInfo 0 honey 10 {level=1}", "getCoins honey reward 5 {}", "getCoins honey collect 3 {}",
                "startPlay honey {level=2}", "endPlay honey SUCCESS 60 {}"), logs("AppLog").subList(2, 11));
    }

    @Test
    public void loadCompleteRemovesLoadingOverlay() {
        // loadComplete removes the view holding the progress bar from the root layout.
        MainActivity activity = page(game(), "loadComplete", "");
        assertNull(activity.nativeAndroid.getRootFrameLayout().findViewById(R.id.process));
    }

    @Test
    public void gotoPageOpensWebViewWithUrl() {
        page(game(), "gotoPage", "https://cdn.game.example/notice.html");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The URL reaches WebViewActivity through its static url field, so building it from the
        // started intent shows the page gotoPage asked for.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        View content = ((FrameLayout) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://cdn.game.example/notice.html", shadowOf((WebView) content).getLastLoadedUrl());
    }

    @Test
    public void shareNativeSavesPictureOrUsesGivenFileAndSharesItsContentUri() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "1314.png");
        File given = new File(Environment.getExternalStorageDirectory(), "given.png");
        Files.write(given.toPath(), new byte[]{9});
        // A plain file path is shared as it is, so no picture file is written.
        MainActivity activity = page(game(), "shareNative", given.getPath());
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream is shared through a content URI, not a file URI.
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertFalse(picture.exists());

        page(activity, "shareNative", "data:image/png;base64,AQID");
        // For a data URI, the base64 payload AQID decodes to bytes 1, 2, 3 and is saved as
        // 1314.png before it is shared.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(picture.toPath()));
        share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void pauseResumeAndBackReachEngineAndClose() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        // Index 0 is the initialize line; the pause and resume after setup reach the engine in
        // order.
        assertEquals(List.of("resume", "pause", "resume"), logs("EgretNative").subList(1, 4));
        assertEquals(List.of("onResume", "onPause", "onResume"), logs("AppLog").subList(1, 4));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back, down then up, tells the engine to exit and finishes the activity.
        assertEquals("exitGame", logs("EgretNative").get(4));
        assertTrue(controller.get().isFinishing());
    }
}
