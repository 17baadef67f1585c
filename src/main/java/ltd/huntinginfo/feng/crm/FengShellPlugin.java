/*
 * Bridges web-page calls to native Android features: it keeps the page's theme, passes startup
 * reports to the activity, clears WebView data, runs the system camera, saves chunked downloads
 * through DownloadSaver, downloads and installs APK updates, opens settings or external URLs, and
 * reports version info. Every method answers JS through its PluginCall, and most failures resolve
 * with a status field instead of rejecting. Two fields carry state from a launch to its activity
 * callback: pendingPhoto runs from takePhoto to photoTaken, and pendingInstallApk runs from
 * downloadAndInstallApk to installPermissionReturned. load must run before any download method,
 * because it creates the saver those methods use.
 */
package ltd.huntinginfo.feng.crm;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 风云CRM 原生壳能力 Capacitor 插件（{@code FengShellPlugin}）：
 * 把 {@link DownloadSaver}、{@link WebViewInspector}、{@link WebDataCleaner} 经 JS 桥暴露给前端。
 */
@SuppressWarnings("deprecation")
@CapacitorPlugin(name = "FengShell",
        permissions = {
                @Permission(alias = "camera", strings = {Manifest.permission.CAMERA}),
                @Permission(alias = "storage", strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE})
        })
public class FengShellPlugin extends Plugin {
    // Assigned in load, so it is null before then; a download call made earlier would throw
    // NullPointerException, which those methods catch as a RuntimeException and reject.
    private DownloadSaver downloadSaver;
    /** 跟随前端主题；默认深色。 */
    private volatile boolean darkAppearance = true;
    /** 认证跳转结果事件名。 */
    static final String AUTH_HANDOFF_EVENT = "authHandoff";
    /** 应用内直下 APK 进度事件：phase/receivedBytes/totalBytes/percent。 */
    static final String APK_UPDATE_PROGRESS_EVENT = "apkUpdateProgress";
    // A single worker runs APK jobs one at a time, in the order they were submitted;
    // handleOnDestroy interrupts the running job and refuses any later ones.
    private final ExecutorService apkDownloadExecutor = Executors.newSingleThreadExecutor();
    /** 系统摄像头当前拍摄目标。 */
    private volatile File pendingPhoto;
    /** Android 8+ 安装授权返回后要继续安装的已校验 APK。 */
    private volatile File pendingInstallApk;

    @Override
    public void load() {
        // The saver is built synchronously so it already exists when the first download call
        // arrives; only the file cleanup is deferred to the bridge's background executor.
        downloadSaver = new DownloadSaver(getContext());
        // 清理遗留的拍照文件和安装包；文件 IO 不阻塞插件加载。
        getBridge().execute(() -> {
            // pendingPhoto is still null at load, so every file in the capture directory is
            // deleted.
            purgeCapturedPhotos();
            ApkUpdateInstaller.purgeExcept(getContext(), null);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Open saves are aborted before the executor stops, so no partial files are left when the
        // plugin is torn down.
        downloadSaver.abortAll();
        apkDownloadExecutor.shutdownNow();
    }

    /** true=深色（默认），false=浅色。 */
    boolean isDarkAppearance() {
        return darkAppearance;
    }

    /** 是否已有 JS 监听认证跳转结果。 */
    boolean hasAuthHandoffListeners() {
        return hasListeners(AUTH_HANDOFF_EVENT);
    }

    /** 向 JS 广播认证跳转结果。 */
    void emitAuthHandoff(AuthHandoffFlow.Result result) {
        JSObject payload = new JSObject();
        // url and reason are added only when non-null, so a JS listener sees those keys absent
        // rather than set to null.
        payload.put("outcome", result.outcome);
        if (result.url != null) {
            payload.put("url", result.url);
        }
        if (result.reason != null) {
            payload.put("reason", result.reason);
        }
        notifyListeners(AUTH_HANDOFF_EVENT, payload);
    }

    /** JS 同步当前主题。 */
    @PluginMethod
    public void setAppearance(PluginCall call) {
        Boolean dark = call.getBoolean("dark");
        // getBoolean gives null when the key is missing or not a boolean; the stored theme then
        // stays as it was.
        if (dark == null) {
            call.reject("缺少主题参数");
            return;
        }
        darkAppearance = dark;
        call.resolve();
    }

    /** 启动阶段上报，转交 {@link MainActivity#onStartupReport}。 */
    @PluginMethod
    public void startupPhase(PluginCall call) {
        String phase = call.getString("phase");
        if (!StartupWatchPolicy.isKnownName(phase)) {
            call.reject("阶段名无效");
            return;
        }
        AppCompatActivity activity = getActivity();
        // If the host is not MainActivity, the report is dropped but the call still resolves, so
        // the page never sees an error for it.
        if (activity instanceof MainActivity main) {
            main.onStartupReport(phase);
        }
        call.resolve();
    }

    // ===== Web 存储清理 =====

    /**
     * 清除本 WebView 的 Web 数据：scope=all 清除全部，session 只清 Cookie。
     */
    @PluginMethod
    public void clearWebData(PluginCall call) {
        String scope = call.getString("scope");
        // The comparisons are written constant-first, so a null scope fails both and is rejected
        // without a NullPointerException.
        boolean all = "all".equals(scope);
        if (!all && !"session".equals(scope)) {
            call.reject("清除范围无效");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("容器不可用");
            return;
        }
        // The cleaner runs on the UI thread, and the call resolves only when it invokes done,
        // always with cleared=true.
        activity.runOnUiThread(() -> {
            Runnable done = () -> {
                JSObject result = new JSObject();
                result.put("cleared", true);
                call.resolve(result);
            };
            if (all) {
                // When the bridge is missing, null is passed instead of a WebView, and
                // WebDataCleaner decides how to handle it.
                WebDataCleaner.clearAll(getBridge() == null ? null : getBridge().getWebView(), done);
            } else {
                WebDataCleaner.clearCookies(done);
            }
        });
    }

    // ===== 系统摄像头拍照 =====

    /**
     * 调起系统相机（{@code MediaStore.ACTION_IMAGE_CAPTURE}）拍摄，照片落 cacheDir/capture，
     * 返回 WebView 可直接加载的资源路径。
     */
    @PluginMethod
    public void takePhoto(PluginCall call) {
        // Earlier captures are removed first, except the file still held in pendingPhoto.
        purgeCapturedPhotos();
        File target;
        Uri output;
        try {
            File directory = captureDirectory();
            // Directory and file-creation failures resolve with status unavailable instead of
            // rejecting, so the page branches only on status.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                call.resolve(photoStatus("unavailable"));
                return;
            }
            target = File.createTempFile("photo-", ".jpg", directory);
            // The authority is the package name plus ".fileprovider", and it must match the
            // FileProvider authority the app declares, otherwise getUriForFile throws and the
            // catch below answers unavailable.
            output = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", target);
        } catch (IOException | RuntimeException failure) {
            call.resolve(photoStatus("unavailable"));
            return;
        }
        // Set before launch so photoTaken can find the file; each launch failure below deletes it
        // again.
        pendingPhoto = target;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags let the camera app write the photo into this content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            // Capacitor calls the method named "photoTaken" when the camera returns, passing back
            // this same call.
            startActivityForResult(call, intent, "photoTaken");
        } catch (ActivityNotFoundException failure) {
            discardPendingPhoto();
            call.resolve(photoStatus("unavailable"));
        } catch (SecurityException failure) {
            discardPendingPhoto();
            call.resolve(photoStatus("denied"));
        } catch (RuntimeException failure) {
            discardPendingPhoto();
            call.resolve(photoStatus("unavailable"));
        }
    }

    @ActivityCallback
    private void photoTaken(PluginCall call, ActivityResult result) {
        // 先取走待处理文件，无论结果如何都不再保留。
        File target = pendingPhoto;
        pendingPhoto = null;
        // A zero-length file counts as not captured, so a camera that returns OK without writing
        // anything reports cancelled.
        boolean captured = result.getResultCode() == Activity.RESULT_OK
                && target != null
                && target.isFile()
                && target.length() > 0;
        // With no call to answer, the photo is deleted so the cache does not keep an unreported
        // file.
        if (call == null) {
            deleteQuietly(target);
            return;
        }
        if (!captured) {
            deleteQuietly(target);
            call.resolve(photoStatus("cancelled"));
            return;
        }
        JSObject data = photoStatus("ok");
        // Only the web-loadable path from AttachmentFiles and the byte size reach JS; the absolute
        // file path is not returned.
        data.put("webPath", AttachmentFiles.webPathOf(target.getAbsolutePath()));
        data.put("size", target.length());
        call.resolve(data);
    }

    /**
     * 把拍照缓存全量清掉（跳过当前待处理的这一张）。
     */
    @PluginMethod
    public void clearCapturedPhotos(PluginCall call) {
        purgeCapturedPhotos();
        call.resolve();
    }

    private File captureDirectory() {
        return new File(getContext().getCacheDir(), AttachmentFiles.CAPTURE_DIR);
    }

    private void discardPendingPhoto() {
        deleteQuietly(pendingPhoto);
        pendingPhoto = null;
    }

    private void purgeCapturedPhotos() {
        // listFiles returns null when the directory is missing or cannot be read, and that case
        // counts as nothing to purge.
        File[] entries = captureDirectory().listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            // File.equals compares paths, so the pending capture is skipped only when its path
            // matches exactly.
            if (!entry.equals(pendingPhoto)) {
                deleteQuietly(entry);
            }
        }
    }

    private static void deleteQuietly(File file) {
        // A failed delete falls back to deleteOnExit, which removes the file when the process
        // exits normally.
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    private static JSObject photoStatus(String status) {
        JSObject data = new JSObject();
        data.put("status", status);
        return data;
    }

    // ===== 分块下载落地 =====

    @PluginMethod
    public void beginDownload(PluginCall call) {
        try {
            JSObject data = new JSObject();
            // The id returned by the saver is the handle that the append, finish and abort calls
            // must send back.
            data.put("id", downloadSaver.begin(call.getString("name"), call.getString("mimeType")));
            call.resolve(data);
        } catch (IOException | RuntimeException e) {
            call.reject("未能开始保存");
        }
    }

    @PluginMethod
    public void appendDownload(PluginCall call) {
        String data = call.getString("data");
        if (data == null) {
            call.reject("缺少文件内容");
            return;
        }
        try {
            // Each chunk is standard Base64; malformed input makes decode throw
            // IllegalArgumentException, which rejects as a write failure.
            downloadSaver.append(call.getString("id"), Base64.decode(data, Base64.DEFAULT));
            call.resolve();
        } catch (IOException | RuntimeException e) {
            call.reject("未能写入文件");
        }
    }

    @PluginMethod
    public void finishDownload(PluginCall call) {
        try {
            JSObject data = new JSObject();
            // JS gets back whatever name finish reports for the saved file.
            data.put("name", downloadSaver.finish(call.getString("id")));
            call.resolve(data);
        } catch (IOException | RuntimeException e) {
            call.reject("未能完成保存");
        }
    }

    @PluginMethod
    public void abortDownload(PluginCall call) {
        try {
            // Errors from abort are swallowed, so this call always resolves.
            downloadSaver.abort(call.getString("id"));
        } catch (RuntimeException ignored) {
            // 中止只做尽力清理。
        }
        call.resolve();
    }

    // ===== 应用设置 =====

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The result is only {opened}; a missing settings screen gives opened=false rather than an
        // error.
        call.resolve(opened(start(intent)));
    }

    // ===== 应用内直下 APK =====

    /**
     * 在后台线程下载并校验 APK 更新包，随后唤起系统安装器；
     * Android 8+ 未获安装授权时先跳转授权页，返回后再继续安装。
     */
    @PluginMethod
    public void downloadAndInstallApk(PluginCall call) {
        try {
            String apkUrl = call.getString("apkUrl");
            String expectedSha256 = call.getString("sha256");
            String versionName = call.getString("versionName");
            // The page's number arrives as an Integer, which getLong does not read. A missing size
            // is passed on as 0.
            Double expectedSize = call.getDouble("size");
            // longValue truncates: a size of 15000000 stays 15000000, and a fractional 3.9 would
            // become 3.
            long expectedSizeBytes = expectedSize == null ? 0L : expectedSize.longValue();
            Context appContext = getContext();
            // The debug flag is read on the calling thread and handed to the installer and the
            // progress callback path.
            boolean debug = isDebuggable(appContext);
            // Everything below runs on the worker thread, and the call is resolved from there or
            // from the UI thread.
            apkDownloadExecutor.execute(() -> {
                try {
                    ApkUpdateInstaller.DownloadOutcome outcome = ApkUpdateInstaller.downloadVerifiedApk(
                            appContext, apkUrl, expectedSha256, versionName, expectedSizeBytes, debug,
                            this::emitApkUpdateProgress);
                    // Any outcome other than "ready" with a file is passed to JS unchanged, with
                    // its status and any message.
                    if (!"ready".equals(outcome.status) || outcome.apkFile == null) {
                        JSObject preparation = new JSObject();
                        preparation.put("status", outcome.status);
                        if (outcome.message != null) {
                            preparation.put("message", outcome.message);
                        }
                        call.resolve(preparation);
                        return;
                    }
                    File apkFile = outcome.apkFile;
                    // On API 26 and up without the install grant, the verified file is kept in
                    // pendingInstallApk and the user is sent to this package's unknown-sources
                    // settings page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !appContext.getPackageManager().canRequestPackageInstalls()) {
                        pendingInstallApk = apkFile;
                        Intent settings = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + appContext.getPackageName()));
                        AppCompatActivity activity = getActivity();
                        // With no activity the settings page cannot be launched, so JS is told
                        // permission is required while the file stays pending.
                        if (activity == null) {
                            resolveApkInstallStatus(
                                    call, "permission_required",
                                    "请在系统设置中允许风云CRM安装应用更新后重试");
                            return;
                        }
                        // The settings page is launched on the UI thread because this code is on
                        // the worker thread.
                        activity.runOnUiThread(() -> {
                            try {
                                startActivityForResult(call, settings, "installPermissionReturned");
                            } catch (RuntimeException startupFailure) {
                                resolveApkInstallStatus(
                                        call, "permission_required",
                                        "请在系统设置中允许风云CRM安装应用更新后重试");
                            }
                        });
                        return;
                    }
                    // A final progress event reports 100 percent, with received and total both set
                    // to the file length, before the installer opens.
                    emitApkUpdateProgress("installing", apkFile.length(), apkFile.length(), 100);
                    if (ApkUpdateInstaller.launchSystemInstaller(appContext, apkFile)) {
                        resolveApkInstallStatus(call, "installing", null);
                    } else {
                        resolveApkInstallStatus(
                                call, "failed", "未能唤起系统安装器，请改用浏览器下载安装");
                    }
                } catch (RuntimeException failure) {
                    resolveApkInstallStatus(call, "failed", "更新安装包准备失败，请稍后重试");
                }
            });
        } catch (RuntimeException failure) {
            resolveApkInstallStatus(call, "failed", "更新安装包准备失败，请稍后重试");
        }
    }

    /** Android 8+ 安装授权页返回后继续唤起系统安装器；未授权时绝不直接启动安装。 */
    @ActivityCallback
    private void installPermissionReturned(PluginCall call, ActivityResult result) {
        // The pending file is read first but cleared only once the grant is confirmed, so while
        // permission is still missing it stays pending.
        File apkFile = pendingInstallApk;
        if (call == null) {
            return;
        }
        Context appContext = getContext();
        // The activity result code is ignored; the grant is read again from PackageManager, so
        // installation never starts without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !appContext.getPackageManager().canRequestPackageInstalls()) {
            resolveApkInstallStatus(
                    call, "permission_required",
                    "尚未开启“允许来自此来源的应用”，开启后再次点击“立即更新”即可直接安装");
            return;
        }
        pendingInstallApk = null;
        // The file may have been deleted while the user was in settings; a missing file, or a
        // failed launch, ends in status failed.
        if (apkFile != null && apkFile.isFile()) {
            emitApkUpdateProgress("installing", apkFile.length(), apkFile.length(), 100);
            if (ApkUpdateInstaller.launchSystemInstaller(appContext, apkFile)) {
                resolveApkInstallStatus(call, "installing", null);
                return;
            }
        }
        resolveApkInstallStatus(call, "failed", "未能唤起系统安装器，请改用浏览器下载安装");
    }

    private void emitApkUpdateProgress(
            String phase, long receivedBytes, long totalBytes, int percent) {
        JSObject payload = new JSObject();
        payload.put("phase", phase);
        payload.put("receivedBytes", receivedBytes);
        payload.put("totalBytes", totalBytes);
        payload.put("percent", percent);
        notifyListeners(APK_UPDATE_PROGRESS_EVENT, payload);
    }

    // Static so the callback paths can use it without plugin state; a null message is left out of
    // the result.
    private static void resolveApkInstallStatus(
            PluginCall call, String status, String message) {
        JSObject result = new JSObject();
        result.put("status", status);
        if (message != null) {
            result.put("message", message);
        }
        call.resolve(result);
    }

    /**
     * 壳自带的「退出应用」：先 resolve，再在 UI 线程结束当前 Activity。
     */
    @PluginMethod
    public void exitApp(PluginCall call) {
        // Resolving before finish lets the JS promise settle before the activity goes away.
        call.resolve();
        AppCompatActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }

    // ===== 外部交付 =====

    /**
     * 经由系统浏览器打开通过 {@link ExternalUrlPolicy} 校验的外部 URL。
     */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        // The debug flag is passed on, so ExternalUrlPolicy can decide differently for debuggable
        // builds.
        if (!ExternalUrlPolicy.isAllowed(url, isDebuggable(getContext()))) {
            call.reject("地址不允许交给系统浏览器打开");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // CATEGORY_BROWSABLE limits the target to activities that accept links opened from a
        // browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        call.resolve(opened(start(intent)));
    }

    /**
     * 打开系统网络设置让用户自行重连；无线设置页不可用时退到通用设置。
     */
    @PluginMethod
    public void openNetworkSettings(PluginCall call) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        boolean opened = start(intent);
        // If the wireless settings page cannot be started, the general settings page is tried
        // next; opened is true when either one starts.
        if (!opened) {
            Intent fallback = new Intent(Settings.ACTION_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            opened = start(fallback);
        }
        call.resolve(opened(opened));
    }

    // Returns false only for ActivityNotFoundException or SecurityException; other runtime
    // exceptions reach the caller.
    private boolean start(Intent intent) {
        try {
            getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    private static JSObject opened(boolean success) {
        JSObject data = new JSObject();
        data.put("opened", success);
        return data;
    }

    // ===== 容器信息 =====

    @PluginMethod
    public void getInfo(PluginCall call) {
        Context context = getContext();
        JSObject data = new JSObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            data.put("versionName", info.versionName);
            // On API 28 and up the long version code is read; older releases use the deprecated
            // int field.
            data.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be looked up, an empty name and code 0 are sent so the keys
            // are always present.
            data.put("versionName", "");
            data.put("versionCode", 0);
        }
        WebViewInspector.Info webView = WebViewInspector.inspect(context);
        data.put("webViewPackage", webView.packageName);
        // A null WebView version becomes an empty string, while the package name is passed through
        // as it is.
        data.put("webViewVersion", webView.versionName != null ? webView.versionName : "");
        data.put("androidRelease", Build.VERSION.RELEASE);
        data.put("sdkInt", Build.VERSION.SDK_INT);
        call.resolve(data);
    }

    /** 宿主是否构建为可调试包。 */
    static boolean isDebuggable(Context context) {
        // Tests the FLAG_DEBUGGABLE bit in the application's flags, so the result reflects the
        // installed build, not the device.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
