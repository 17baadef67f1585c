/*
 * Drives each FengShell plugin method through the Capacitor bridge as the page would, by way of
 * App.shell, and checks both the replies and what is left behind: activity intents, the cache and
 * Downloads directories, the cookie store and the installer flow. Each test starts a fresh
 * MainActivity and a local HTTP server. The server counts every request, answers /hop/N paths with
 * redirects, and answers every other path with the APK bytes. Calls that answer on the main thread
 * are read with reply(), which idles the main looper first. Calls that answer from a worker thread
 * are read with await(), which polls until a reply arrives.
 */
package ltd.huntinginfo.feng.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Each FengShell method called the way the page calls it, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class FengShellPluginTest {
    /**
     * Body the server sends for every path that does not redirect. Its SHA-256 is the digest
     * passed in the success cases, and its length is the size the page declares in apkArgs.
     */
    static final byte[] APK = "PK fake update package".getBytes(StandardCharsets.UTF_8);

    private MainActivity activity;
    private HttpServer server;
    /**
     * Counts requests of all kinds, redirects included. The reuse test compares it before and
     * after a second download to show that no request was made.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void start() throws IOException {
        activity = App.start().get();
        // A debuggable build, so http from the test's server on 127.0.0.1 is allowed.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Binding port 0 lets the system pick a free port, and url() reads it back from
        // getAddress(), so no test depends on a fixed port. A backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // "/hop/0" falls through to the package branch, so "/hop/3" is served as /hop/2,
            // /hop/1, /hop/0 and then the body, which is four requests in all.
            if (path.startsWith("/hop/") && !path.equals("/hop/0")) {
                // /hop/N redirects N times before the package.
                exchange.getResponseHeaders().add("Location", "/hop/" + (Integer.parseInt(path.substring(5)) - 1));
                // A length of -1 tells HttpExchange that the response has no body, which is what a
                // bare redirect needs.
                exchange.sendResponseHeaders(302, -1);
            } else {
                // A chunked body: no declared length.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(APK);
                }
            }
            // Ends the exchange for both branches; the redirect branch opens no body stream that
            // would close it.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() throws Exception {
        // stop(0) returns without waiting for open exchanges, so a download still running does not
        // hold up the end of the test.
        server.stop(0);
    }

    private JSObject call(String method, JSObject data) {
        // Only fits calls that answer on the main thread, because reply() reads whatever has
        // arrived after one idle of the looper; worker-thread calls go through App.Call.await
        // instead.
        return App.shell(activity, method, data).reply();
    }

    /**
     * App.Call wraps an error reply under the "error" key and stores a success reply as the plain
     * result object, so this key alone separates the two.
     */
    static boolean rejected(JSObject reply) {
        return reply.has("error");
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String sha256(byte[] data) throws Exception {
        // Builds the hex string with the app's own ApkUpdateInstaller.toHex, so the expected
        // digest is formatted by the same helper the app uses.
        return ApkUpdateInstaller.toHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /**
     * Builds the arguments downloadAndInstallApk receives from the page. Size is the real package
     * length, which the progress test later expects back as totalBytes.
     */
    JSObject apkArgs(String path, String sha256) {
        return new JSObject().put("apkUrl", url(path)).put("sha256", sha256)
                .put("versionName", "2.0.0").put("size", APK.length);
    }

    @Test
    public void setAppearanceChoosesTheLoginOverlayPalette() throws Exception {
        // Sets the palette before the overlay opens. After dark=false, the auth bar's parent must
        // show the light page colour; a call with no dark key is rejected.
        assertFalse(rejected(call("setAppearance", new JSObject().put("dark", false))));
        activity.openAuthHandoff("https://gateway.example.com/auth/oauth2/authorize");
        ShadowLooper.idleMainLooper();

        // The overlay's root view is reached as the parent of the auth bar, and its background is
        // read as a ColorDrawable.
        ColorDrawable page = (ColorDrawable) ((View) activity.findViewById(R.id.feng_auth_bar)
                .getParent()).getBackground();
        assertEquals(ContextCompat.getColor(activity, R.color.feng_auth_light_page), page.getColor());
        assertTrue(rejected(call("setAppearance", new JSObject())));
    }

    @Test
    public void startupPhaseReachesTheStartupWatch() throws Exception {
        assertFalse(rejected(call("startupPhase", new JSObject().put("phase", "ready"))));
        // Idles 31 seconds of looper time and then checks that no startup title view exists, so
        // after "ready" nothing delayed puts up the startup screen.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        assertNull(activity.findViewById(R.id.feng_startup_title));

        // "finished" is not an accepted phase name, so this call is rejected.
        assertTrue(rejected(call("startupPhase", new JSObject().put("phase", "finished"))));
    }

    @Test
    public void clearWebDataClearsStorageCacheAndCookiesByScope() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://localhost", "session=1");
        // Scope "session" must remove the cookie. The cookie is set again because scope "all" must
        // remove it too and also clear the WebView cache. An unknown scope is rejected.
        assertTrue(call("clearWebData", new JSObject().put("scope", "session")).getBoolean("cleared"));
        assertNull(cookies.getCookie("https://localhost"));

        cookies.setCookie("https://localhost", "session=2");
        assertTrue(call("clearWebData", new JSObject().put("scope", "all")).getBoolean("cleared"));
        assertNull(cookies.getCookie("https://localhost"));
        assertTrue(shadowOf(activity.getBridge().getWebView()).wasClearCacheCalled());

        assertTrue(rejected(call("clearWebData", new JSObject().put("scope", "everything"))));
    }

    @Test
    public void takePhotoReturnsTheShotFromTheCamera() throws Exception {
        // The takePhoto call is kept open, because it answers only after the camera result is
        // delivered by receiveResult.
        App.Call photo = App.shell(activity, "takePhoto", new JSObject());
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera output must be a URI of this app's FileProvider. Writing three bytes into the
        // single file in cache/capture plays the camera's part, so the reply must report size 3
        // and that file's web path.
        assertEquals(activity.getPackageName() + ".fileprovider", output.getAuthority());
        // Indexing [0] relies on takePhoto having already created exactly one file in
        // cache/capture before it started the camera.
        File shot = captured()[0];
        Files.write(shot.toPath(), new byte[] {1, 2, 3});

        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        JSObject data = photo.reply();
        assertEquals("ok", data.getString("status"));
        assertEquals(3, data.getInt("size"));
        assertEquals(AttachmentFiles.webPathOf(shot.getAbsolutePath()), data.getString("webPath"));
    }

    @Test
    public void cancelledPhotoIsDeletedAndClearCapturedPhotosEmptiesTheCache() throws Exception {
        App.Call photo = App.shell(activity, "takePhoto", new JSObject());
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result must answer "cancelled" and leave cache/capture empty. An older file
        // placed there afterwards must be removed by clearCapturedPhotos.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", photo.reply().getString("status"));
        assertEquals(0, captured().length);

        Files.write(new File(activity.getCacheDir(), "capture/photo-old.jpg").toPath(), new byte[] {1});
        call("clearCapturedPhotos", new JSObject());
        assertEquals(0, captured().length);
    }

    /**
     * listFiles returns null when the directory does not exist, so callers rely on takePhoto
     * having created cache/capture.
     */
    private File[] captured() {
        return new File(activity.getCacheDir(), "capture").listFiles();
    }

    /**
     * Opens a text/plain download, then sends each chunk through appendDownload as Base64 with
     * NO_WRAP, asserting that none is rejected. It returns the id unfinished so the caller can
     * choose to finish or abort. With no chunks, nothing is appended.
     */
    private String save(String name, String... chunks) {
        String id = call("beginDownload", new JSObject().put("name", name).put("mimeType", "text/plain"))
                .getString("id");
        for (String chunk : chunks) {
            assertFalse(rejected(call("appendDownload", new JSObject().put("id", id)
                    .put("data", Base64.encodeToString(chunk.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)))));
        }
        return id;
    }

    /**
     * The public Downloads directory that DownloadSaver.finish moves completed files into.
     */
    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    @Test
    public void savesAFileFromThePageInDownloads() throws Exception {
        // "reports/q1:final.txt" must come back as "q1final.txt", with the folder part and the
        // colon dropped. The two chunks must join in order into "hello world".
        String id = save("reports/q1:final.txt", "hello ", "world");
        String name = call("finishDownload", new JSObject().put("id", id)).getString("name");

        assertEquals("q1final.txt", name);
        assertEquals("hello world", new String(Files.readAllBytes(new File(downloads(), name).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadsNeverOverwriteAndAbortOrBadInputLeavesNoFile() throws Exception {
        // The first "a.txt" stays in Downloads, so the second must be saved as "a (1).txt" rather
        // than overwrite it.
        call("finishDownload", new JSObject().put("id", save("a.txt", "1")));
        assertEquals("a (1).txt", call("finishDownload", new JSObject().put("id", save("a.txt", "2")))
                .getString("name"));

        String aborted = save("b.txt", "1");
        // Aborting must delete the partial file from cache/downloads and forget the id, so a later
        // finishDownload for that id is rejected.
        call("abortDownload", new JSObject().put("id", aborted));
        assertFalse(new File(downloads(), "b.txt").exists());
        assertEquals(0, new File(activity.getCacheDir(), "downloads").listFiles().length);
        assertTrue(rejected(call("finishDownload", new JSObject().put("id", aborted))));

        // Opens a download with no chunks. An append that carries no data is rejected, and so is
        // an append to an id that was never issued.
        String open = save("c.txt");
        assertTrue(rejected(call("appendDownload", new JSObject().put("id", open))));
        assertTrue(rejected(call("appendDownload", new JSObject().put("id", "unknown").put("data", "AA=="))));
    }

    @Test
    public void downloadAndInstallApkVerifiesThenStartsTheInstaller() throws Exception {
        // With install requests allowed, the flow skips the unknown-sources settings screen and
        // goes straight on to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The addListener call stays open and collects every apkUpdateProgress event in its
        // replies, in the order they are sent.
        App.Call progress = App.shell(activity, "addListener", new JSObject().put("eventName", "apkUpdateProgress"));

        // downloadAndInstallApk answers from a worker thread, so await polls the replies while
        // idling the looper.
        JSObject result = App.shell(activity, "downloadAndInstallApk", apkArgs("/app.apk", sha256(APK))).await();
        assertEquals("installing", result.getString("status"));
        List<String> phases = new ArrayList<>();
        for (JSObject event : progress.replies) {
            phases.add(event.getString("phase"));
        }
        // The phases must start with downloading, pass through verifying, and end with installing.
        assertEquals("downloading", phases.get(0));
        // The server sends no length, so the total comes from the size the page passed.
        assertEquals(APK.length, progress.replies.get(0).getInt("totalBytes"));
        assertTrue(phases.contains("verifying"));
        assertEquals("installing", phases.get(phases.size() - 1));
        // The installer is started as ACTION_VIEW with the APK MIME type, on a URI from this app's
        // FileProvider.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
    }

    @Test
    public void downloadAndInstallApkRefusesABadDigestAndWaitsForInstallPermission() throws Exception {
        // A digest taken over one zero byte cannot match APK. The reply must be checksum_mismatch,
        // and the update directory must hold no file afterwards.
        JSObject mismatch = App.shell(activity, "downloadAndInstallApk", apkArgs("/app.apk", sha256(new byte[] {0}))).await();
        assertEquals("checksum_mismatch", mismatch.getString("status"));
        assertEquals(0, ApkUpdateInstaller.updateDirectory(activity).listFiles().length);

        // With install requests refused, the flow opens the unknown-sources settings screen for a
        // result; cancelling that screen makes the call answer permission_required.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        App.Call install = App.shell(activity, "downloadAndInstallApk", apkArgs("/app.apk", sha256(APK)));
        // The settings screen is started from a worker thread, so the looper is run until the
        // started intent appears.
        App.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("permission_required", install.await().getString("status"));
    }

    @Test
    public void apkDownloadCapsSizeLimitsRedirectsAndReusesAVerifiedFile() throws Exception {
        // Calls downloadVerifiedApk directly, with a listener that ignores progress, so each
        // outcome's status can be read straight back.
        ApkUpdateInstaller.ProgressListener ignore = (phase, loaded, total, percent) -> { };
        String digest = sha256(APK);
        // A declared size of 201 MiB fails. /hop/4 fails while /hop/3 succeeds, which puts four
        // redirects over the limit and three within it. The same http URL also fails when the
        // final flag is false. A declared size of 0 is accepted.
        assertEquals("failed", ApkUpdateInstaller.downloadVerifiedApk(activity, url("/app.apk"), digest, "1",
                201L * 1024 * 1024, true, ignore).status);
        assertEquals("failed", ApkUpdateInstaller.downloadVerifiedApk(activity, url("/hop/4"), digest, "1", 0, true, ignore).status);
        assertEquals("failed", ApkUpdateInstaller.downloadVerifiedApk(activity, url("/app.apk"), digest, "1", 0, false, ignore).status);

        assertEquals("ready", ApkUpdateInstaller.downloadVerifiedApk(activity, url("/hop/3"), digest, "1", 0, true, ignore).status);
        // Records the request count after the /hop/3 download. A second download with the same
        // digest must return ready without the server counting a new request.
        int served = requests.get();
        ApkUpdateInstaller.DownloadOutcome again = ApkUpdateInstaller.downloadVerifiedApk(
                activity, url("/app.apk"), digest, "1", 0, true, ignore);
        assertEquals("ready", again.status);
        assertEquals(served, requests.get());
    }

    @Test
    public void openExternalHandsOnlyAllowedUrlsToTheBrowser() throws Exception {
        // The URL must reach a BROWSABLE ACTION_VIEW unchanged. A javascript: URL is rejected and
        // starts no activity.
        JSObject opened = call("openExternal", new JSObject().put("url", "https://example.com/a"));
        assertTrue(opened.getBoolean("opened"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/a", browser.getDataString());

        assertTrue(rejected(call("openExternal", new JSObject().put("url", "javascript:alert(1)"))));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openSettingsPagesFallsBackToGeneralSettings() throws Exception {
        // App settings open as ACTION_APPLICATION_DETAILS_SETTINGS with this app's package: URI.
        assertTrue(call("openAppSettings", new JSObject()).getBoolean("opened"));
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
        assertEquals("package:" + activity.getPackageName(), app.getDataString());

        // Only the general settings page can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // After checkActivities(true), only intents with a registered activity can start.
        // Registering only ACTION_SETTINGS means openNetworkSettings can report opened only by
        // falling back to the general settings page.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
        assertTrue(call("openNetworkSettings", new JSObject()).getBoolean("opened"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exitAppResolvesThenFinishes() throws Exception {
        // The reply must arrive without error, and afterwards the activity must be finishing.
        JSObject reply = call("exitApp", new JSObject());
        assertFalse(rejected(reply));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getInfoReportsVersionsOfAppWebViewAndAndroid() throws Exception {
        // The WebView values are the provider App.start registers; the package comes from
        // WebViewInspector.DEFAULT_WEBVIEW_PACKAGE. The version values are this app's, and sdkInt
        // is the API level the Robolectric runner uses.
        JSObject info = call("getInfo", new JSObject());
        assertEquals("1.0.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("com.google.android.webview", info.getString("webViewPackage"));
        assertEquals("120.0.6099.230", info.getString("webViewVersion"));
        assertEquals(Build.VERSION.RELEASE, info.getString("androidRelease"));
        assertEquals(35, info.getInt("sdkInt"));
    }
}
