/*
 * Runs LaunchActivity in Robolectric against a MockWebServer bound to the address in
 * R.string.host. The server answers from the files map by path, gives 404 for anything else, and
 * records every request. Each test seeds remote files or the local store, launches, and waits
 * until the launcher starts its next activity. It then checks the requests made in order, the
 * files left in the store, and the progress lines logged under LOADING. A client version of 105
 * leads to an update fetch. A version of 103 leads to recopying the bundled files and no
 * downloads.
 */
package com.melvetro.game001;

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
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvetro.game.utils.StreamUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * A bundled file whose name carries a hash; the tests check that it is copied and that an
     * existing copy under this name is kept.
     */
    private static final String MAIN_JS = "js/main.2e6f1f4ac2e79fdb43986440fb6aae37.js";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by encoded request path, with no query string; a path missing from the map gets a 404.
     */
    private final Map<String, String> files = new HashMap<>();
    /**
     * Every request in arrival order, 404s included; paths() reads the order back.
     */
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();
    private String host;
    /**
     * Folder under the external files directory where the launcher copies bundled files and stores
     * downloads, as the reads in these tests show.
     */
    private File store;

    @Before
    public void setUp() throws Exception {
        // preloadPath is static, so it is reset here so a value set by an earlier test in the same
        // JVM cannot carry over.
        EgretActivity.preloadPath = null;
        host = app.getString(R.string.host);
        Uri uri = Uri.parse(host);
        // A Dispatcher answers each request as it comes, unlike a queue, so any number of requests
        // in any order can be served.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                String body = files.get(request.getRequestUrl().encodedPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // Binding to the host and port of R.string.host lets the app, which reads the same string,
        // reach this server unchanged.
        server.start(InetAddress.getByName(uri.getHost()), uri.getPort());
        store = new File(app.getExternalFilesDir("") + "/https/cdn.game.example/html");
        // By default the remote config gives client version 105. Its manifest is empty and its
        // resource list has no entries, so a plain launch downloads nothing beyond these two
        // files.
        config("105");
        files.put("/versions/105/manifest.json", "{}");
        files.put("/versions/105/resource/default.res.json", "{\"resources\":[]}");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void config(String clientVersion) {
        // config.version becomes Global.configVersion; static_url points file downloads back at
        // this same server.
        files.put("/bee/config", "{\"config\":{\"version\":\"7\"},\"client\":{\"version\":\"" + clientVersion
                + "\",\"static_url\":\"" + host + "\"}}");
    }

    /** Starts the launcher with both permissions granted and waits for its hand-over. */
    private LaunchActivity launch() throws Exception {
        // Granting both permissions before the activity is built lets the launcher go on without
        // waiting for a permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        awaitHandOver();
        return activity;
    }

    private void awaitHandOver() throws Exception {
        // Polls up to 1000 times, 10 ms apart, which is about ten seconds. Each pass idles the
        // main looper so tasks posted to it run. peek leaves the started intent in the queue for
        // the test to take.
        for (int i = 0; i < 1000 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private List<String> paths() {
        // Encoded paths in request order, used to compare the whole request sequence at once.
        return requests.stream().map(r -> r.getRequestUrl().encodedPath()).collect(Collectors.toList());
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void appStartInitialisesCrashReportingAndAnalytics() {
        // These values come from application start, so no activity needs to be launched.
        assertEquals("local", CrashReport.getAppID());
        assertEquals("init game001-local local", ShadowLog.getLogsForTag("TalkingDataGA").get(0).msg);
    }

    @Test
    public void launchScreenAsksForPermissionsAndInitsOnceAnswered() throws Exception {
        // Built without granting permissions, so the launcher has to request them.
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        ProgressBar bar = activity.findViewById(R.id.process);
        TextView message = activity.findViewById(R.id.message);
        assertEquals(0, bar.getProgress());
        assertEquals("", message.getText().toString());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), List.of(asked));
        // No request after 200 ms shows the launcher waits for the permission answer before it
        // contacts the server.
        Thread.sleep(200);
        assertTrue(requests.isEmpty());
        // The permission request shows up as a started activity; taking it here stops
        // awaitHandOver from returning at once on it.
        shadowOf(app).getNextStartedActivity(); // the permission dialog

        // Both permissions are denied, yet the launcher still goes on, and its first request is
        // the config.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        awaitHandOver();
        assertEquals("/bee/config", paths().get(0));
    }

    @Test
    public void firstLaunchCopiesBundledTreeKeepingExistingFiles() throws Exception {
        // A file already in the store before the first launch keeps its content, while MAIN_JS is
        // written from the bundle.
        write(new File(store, "index.html"), "mine");
        launch();
        assertEquals("mine", read(new File(store, "index.html")));
        assertEquals("console.log(\"game001\");\n", read(new File(store, MAIN_JS)));
    }

    @Test
    public void remoteConfigIsPostedAsJsonAndNewerClientVersionLoadsGame() throws Exception {
        launch();
        RecordedRequest config = requests.get(0);
        assertEquals("POST /bee/config", config.getMethod() + " " + config.getPath());
        assertEquals("application/json; charset=utf-8", config.getHeader("Content-Type"));
        // The config request body is an empty JSON object.
        assertEquals("{}", config.getBody().readUtf8());
        assertEquals("7", Global.configVersion);
        // With version 105 the launcher fetches the manifest and then the resource list, and
        // nothing else since both are empty.
        assertEquals(List.of("/bee/config", "/versions/105/manifest.json", "/versions/105/resource/default.res.json"), paths());
    }

    @Test
    public void olderServerRecopiesBundledFilesKeepsHashedNamesAndDownloadsNothing() throws Exception {
        // Version 103 takes the other path: bundled files are copied over the store without any
        // download.
        config("103");
        write(new File(store, "index.html"), "old");
        write(new File(store, MAIN_JS), "changed");
        launch();
        // index.html has no hash in its name, so it is overwritten from the bundle.
        assertTrue(read(new File(store, "index.html")).contains("<title>game001</title>"));
        // The stored MAIN_JS keeps its changed content, since a file whose name carries a hash is
        // left in place.
        assertEquals("changed", read(new File(store, MAIN_JS)));
        assertEquals(List.of("/bee/config"), paths());
    }

    @Test
    public void gameUpdateFetchesChangedFilesAndRefusesBadOnes() throws Exception {
        // Each name embeds the MD5 of the content it should hold. current already holds a; changed
        // holds old b and needs fetching; badHash is served content that does not match; escape
        // climbs out of the store; res is a resource.
        String current = "js/a." + StreamUtils.md5("a".getBytes()) + ".js";
        String changed = "js/b." + StreamUtils.md5("b".getBytes()) + ".js";
        String badHash = "js/c." + StreamUtils.md5("c".getBytes()) + ".js";
        String escape = "../d." + StreamUtils.md5("d".getBytes()) + ".js";
        String res = "e." + StreamUtils.md5("e".getBytes()) + ".json";
        write(new File(store, current), "a");
        write(new File(store, changed), "old b");
        files.put("/versions/105/manifest.json", "{\"initial\":[\"" + current + "\",\"" + changed + "\"],\"game\":[\"" + badHash + "\",\"" + escape + "\"]}");
        files.put("/versions/105/resource/default.res.json", "{\"resources\":[{\"url\":\"" + res + "\"}]}");
        // Game files are served under /html/ and resources under /html/resource/, relative to
        // static_url.
        files.put("/html/" + changed, "b");
        files.put("/html/" + badHash, "not c");
        files.put("/html/resource/" + res, "e");
        launch();

        // Stored as JSONObject writes it, with slashes escaped.
        assertTrue(read(new File(store, "manifest.json")).contains(changed.replace("/", "\\/")));
        assertTrue(read(new File(store, "resource/default.res.json")).contains(res));
        assertEquals("b", read(new File(store, changed)));
        assertEquals("e", read(new File(store, "resource/" + res)));
        // A stored file whose content already matches its hash is never requested.
        assertFalse(paths().contains("/html/" + current));
        // substring(3) drops the leading ../, so this checks that nothing was written into the
        // store's parent folder.
        assertFalse(new File(store.getParentFile(), escape.substring(3)).exists());
        // Only LOADING messages that start with process are kept; these carry the progress values
        // in the order they were logged.
        List<String> progress = ShadowLog.getLogsForTag("LOADING").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("process")).collect(Collectors.toList());
        // Four to fetch, of which the changed file and the resource pass their hash check.
        assertEquals(List.of("process 5.0", "process 10.0", "process 30.0", "process 50.0", "process 50.0", "process 100.0"), progress);
    }

    @Test
    public void handOverStartsMainActivityAtFullProgress() throws Exception {
        LaunchActivity activity = launch();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The launcher hands over to MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Idling after the hand-over lets the posted final progress and message updates run before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.process)).getProgress());
        assertEquals("初始化", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // Exactly one activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
