/*
 * Shows a progress bar while preparing the game files on external storage, then starts the
 * activity whose class name is in the main string resource. onCreate sets the API host, records
 * the app version, and points EgretActivity.preloadPath and storePath at the external files
 * directory before checking permissions. init then works on a worker thread: it copies the bundled
 * game assets, asks the server for config, and either recopies the assets or downloads changed
 * files from the server's static URL. Progress reads 5 and 10 after the two JSON lists, moves from
 * 10 to 90 over downloads, and reaches 100 at start.
 */
package com.melvetro.game001;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvetro.game.utils.Api;
import com.melvetro.game.utils.Net;
import com.melvetro.game.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

import notchtools.geek.com.notchtools.NotchTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaunchActivity extends Activity {
    /**
     * Directory holding the game's html files, shared by the asset copy and the downloads.
     */
    private String storePath;
    private ProgressBar bar;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before startLoad calls Api.beeConfig, which builds its URL from HOST.
        Api.HOST = getResources().getString(R.string.host);
        initVersion();
        File externalFilesDir = getExternalFilesDir("");
        Objects.requireNonNull(externalFilesDir);
        // Assigned before EgretActivity.onCreate runs, which then keeps this value instead of
        // computing its own.
        EgretActivity.preloadPath = externalFilesDir.getAbsolutePath();
        storePath = new File(EgretActivity.preloadPath + "/" + EgretActivity.entry.replace("://", "/")).getParent();
        super.onCreate(savedInstanceState);
        NotchTools.getFullScreenTools().fullScreenDontUseStatus(this);
        NotchTools.getFullScreenTools().showNavigation(false);
        // 载入布局
        setContentView(R.layout.activity_launch);
        // 初始化 UI 元素
        bar = findViewById(R.id.process);
        bar.setProgress(0);
        message = findViewById(R.id.message);
        message.setText("");
        // Loading starts at once only if both permissions are already granted; otherwise init
        // waits for the permission result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            init();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    /**
     * Callable from any thread; the bar takes whole percents, so 63.33 shows as 63.
     */
    void process(float progress) {
        runOnUiThread(() -> {
            Log.e("LOADING", "process " + progress);
            bar.setProgress((int) Math.floor(progress));
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // init runs whatever the grant results are, so loading goes ahead even when a permission
        // is refused.
        init();
    }

    private void init() {
        // Network and file work run on this worker thread. The messages and the start of the main
        // activity are posted to the UI thread.
        new Thread(() -> {
            try {
                runOnUiThread(() -> message.setText("初始化资源"));
                syncAssets(false);
                runOnUiThread(() -> message.setText("检查资源"));
                startLoad();
                runOnUiThread(() -> message.setText("初始化"));
                // Posted only when both the asset copy and startLoad returned without throwing; a
                // missing main class is just printed and the launch screen stays.
                runOnUiThread(() -> {
                    try {
                        gotoStart();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                // Any failure in copying or loading leaves the launch screen showing the failure
                // message and never starts the game.
                e.printStackTrace();
                runOnUiThread(() -> message.setText("初始化失败"));
            }
        }).start();
    }

    /**
     * Walks the bundled assets under game breadth-first and copies each file to the same relative
     * path under storePath. With overwrite false, existing local files are kept. With overwrite
     * true they are rewritten, except names with a dot-separated segment of 32 lowercase letters
     * or digits, as in name.<32 chars>.js.
     */
    private void syncAssets(boolean overwrite) throws Exception {
        AssetManager mgr = getAssets();
        Queue<String> queue = new ArrayDeque<String>();
        queue.add("game");
        while (!queue.isEmpty()) {
            String dir = queue.poll();
            for (String name : mgr.list(dir)) {
                try {
                    // dir.substring(4) drops the leading game, so game maps to storePath itself
                    // and game/x maps to storePath/x.
                    File d = new File(storePath + "/" + dir.substring(4));
                    File file = new File(d.getAbsolutePath() + "/" + name);
                    if (file.exists()) {
                        // An existing local directory is routed to the catch below so that its
                        // asset folder gets queued and walked.
                        if (file.isDirectory()) throw new FileNotFoundException();
                        else if (!overwrite || Pattern.matches(".+\\.[a-z0-9]{32}\\..+", file.getName()))
                            continue;
                    }
                    if (!d.exists())
                        d.mkdirs();
                    StreamUtils.write(file, StreamUtils.read(mgr.open(dir + "/" + name)), false);
                    Log.i("LOADING", "dump " + name);
                } catch (FileNotFoundException e) {
                    // A FileNotFoundException, whether thrown above or from the copy step, marks
                    // the name as a folder whose entries are listed later.
                    queue.add(dir + "/" + name);
                }
            }
        }
    }

    /**
     * Stores the installed version name and code in Global, where startLoad compares the code with
     * the server's client version; if the package lookup fails, the process exits.
     */
    private void initVersion() {
        try {
            PackageManager packageManager = this.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
            Global.clientVersionName = packInfo.versionName;// app
            Global.clientVersion = packInfo.versionCode;// app
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
            throw new RuntimeException();
        }
    }

    /**
     * Asks the server for config, keeps its version in Global, then picks the source of game files
     * from the client block. A server version of only digits below the installed version code, say
     * 103 against 104, recopies the bundled assets over local ones. Anything else, such as 104 or
     * v2, downloads from static_url.
     */
    private void startLoad() throws Exception {
        JSONObject result = Api.beeConfig();
        Global.configVersion = result.getJSONObject("config").getString("version");
        JSONObject cli = result.getJSONObject("client");
        long ms = new Date().getTime();
        String ver = cli.getString("version");
        if (Pattern.matches("\\d+", ver) && Integer.parseInt(ver) < Global.clientVersion) {
            syncAssets(true);
        } else {
            String url = cli.getString("static_url");
            loadGame(url, ver);
        }
        Log.e("LOADING", "succ " + (new Date().getTime() - ms));
    }

    /**
     * Returns the file's lowercase hex MD5, or the fixed words not found or not valid; callers
     * only test whether a path contains the result.
     */
    private String getFileMd5(String path) {
        File file = new File(path);
        if (!file.exists()) return "not found";
        try {
            return StreamUtils.md5(StreamUtils.read(new FileInputStream(file)));
        } catch (Exception e) {
            e.printStackTrace();
            return "not valid";
        }
    }


    /**
     * Fetches manifest.json and resource/default.res.json for the given version and saves both
     * under storePath. It then collects each listed file whose path lacks the local copy's MD5
     * into a map from relative path to download URL, which downloadRes consumes.
     */
    private void loadGame(String staticUrl, String version) throws Exception {
        Map<String, String> dlMap = new HashMap<>();
        Date nowDate = new Date();
        // The r parameter changes once per minute, so fetches in the same minute share one URL and
        // later ones get a new one.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");

        String manifestUrl = staticUrl + "/versions/" + version + "/manifest.json";
        String resUrl = staticUrl + "/versions/" + version + "/resource/default.res.json";

        JSONObject manifest = Net.requestGetJson(manifestUrl + "?r=" + formatter.format(nowDate));
        File file = new File(storePath + "/manifest.json");
        StreamUtils.write(file, manifest.toString().getBytes(), false);
        process(5);

        JSONObject res = Net.requestGetJson(resUrl + "?r=" + formatter.format(nowDate));
        File resFile = new File(storePath + "/resource");
        resFile.mkdirs();
        resFile = new File(storePath + "/resource/default.res.json");
        StreamUtils.write(resFile, res.toString().getBytes(), false);
        process(10);

        JSONArray resJa = res.getJSONArray("resources");

        // Each manifest key maps to an array of relative paths; a path such as main.<md5>.js is
        // skipped when the local file's hash matches the one in its name.
        for (Iterator<String> it = manifest.keys(); it.hasNext(); ) {
            JSONArray ja = manifest.getJSONArray(it.next());
            for (int i = 0; i < ja.length(); i++) {
                String path = ja.getString(i);
                if (path.contains(getFileMd5(storePath + "/" + path))) {
                    Log.i("LOADING", "pass " + path);
                    continue;
                }
                // dlMap is keyed by path, so a file listed twice is downloaded only once.
                dlMap.put(path, staticUrl + "/html/" + path);
                Log.i("LOADING", "load " + path);
            }
        }

        for (int i = 0; i < resJa.length(); i++) {
            // Resource urls are relative to resource, so that prefix is added for both the local
            // path and the download URL under html.
            String path = "resource/" + resJa.getJSONObject(i).getString("url");
            if (path.contains(getFileMd5(storePath + "/" + path))) {
                Log.i("LOADING", "pass " + path);
                continue;
            }
            dlMap.put(path, staticUrl + "/html/" + path);
            Log.i("LOADING", "add " + path);
        }

        downloadRes(dlMap, storePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs on the UI thread; overridePendingTransition(0, 0) right after startActivity turns off
     * the switch animation.
     */
    private void gotoStart() throws ClassNotFoundException {
        Log.i("LOADING", "succ gotoStart");
        Intent intent = new Intent(getApplicationContext(), Class.forName(getResources().getString(R.string.main)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_FROM_BACKGROUND);
        startActivity(intent);
        overridePendingTransition(0, 0);
        process(100);
    }

    /**
     * Downloads each entry into storePath so that one failed file does not stop the others. A path
     * outside storePath, a network error, or a file whose path lacks its new MD5 is printed and
     * skipped. Each success moves progress between 10 and 90; for example, 2 of 3 done gives
     * 2*80/3+10, about 63.
     */
    void downloadRes(Map<String, String> mp, String storePath) {
        Set<String> downFiles = new HashSet<String>();
        for (Map.Entry<String, String> entry : mp.entrySet()) {
            String path = entry.getKey();
            String url = entry.getValue();
            try {
                File file = new File(storePath + "/" + path);
                // A key such as ../x resolves above storePath and is rejected before any request
                // is made.
                if (!isInside(storePath, file))
                    throw new Exception("下载失败 " + path);
                byte[] bytes = Net.requestGet(url);
                File parentFile = file.getParentFile();
                Objects.requireNonNull(parentFile);
                parentFile.mkdirs();
                StreamUtils.write(file, bytes, false);

                // The written file is read back and hashed; a file whose name carries no MD5 never
                // passes, so it is written but not counted.
                if (!path.contains(getFileMd5(storePath + "/" + path)))
                    throw new Exception("下载失败 " + path);
                Log.i("LOADING", "download " + path);
                downFiles.add(path);
                process(downFiles.size() * 80.0F / mp.size() + 10.0F);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nothing to download counts as all done, 90. Otherwise only the files that passed count,
        // so none of three gives 10.
        process(mp.isEmpty() ? 90.0F : downFiles.size() * 80.0F / mp.size() + 10.0F);
    }

    /**
     * Compares canonical paths, so dot segments and symbolic links are resolved first. The added
     * separator keeps a sibling like base2 from matching base, and base itself does not count as
     * inside.
     */
    private static boolean isInside(String base, File file) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

}
