/*
 * Collects facts about the installed WebView from the platform and passes them to
 * WebViewVersionPolicy.detect, which decides which source wins. It supplies the current provider
 * on API 26 and up, a lookup by package name for older levels, and a user-agent probe as the last
 * resort. Platform calls that throw become null results, so detection moves on to the next source
 * instead of failing.
 */
package ltd.huntinginfo.feng.crm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

final class WebViewInspector {
    static final String DEFAULT_WEBVIEW_PACKAGE = "com.google.android.webview";

    static final class Info {
        final String packageName;
        final String versionName;

        Info(String packageName, String versionName) {
            this.packageName = packageName;
            this.versionName = versionName;
        }

        int majorVersion() {
            return WebViewVersionPolicy.majorVersion(versionName);
        }
    }

    private WebViewInspector() {
    }

    static Info inspect(Context context) {
        PackageManager packageManager = context.getPackageManager();
        WebViewVersionPolicy.Detection detection = WebViewVersionPolicy.detect(
                Build.VERSION.SDK_INT,
                currentProvider(packageManager),
                name -> installed(packageManager, name),
                () -> defaultUserAgent(context)
        );
        // A user-agent detection carries no package, so the default package name is reported
        // instead. This also means the non-Huawei minimum applies to it.
        String packageName = detection.packageName != null
                ? detection.packageName
                : DEFAULT_WEBVIEW_PACKAGE;
        return new Info(packageName, detection.versionName);
    }

    private static WebViewVersionPolicy.Candidate currentProvider(PackageManager packageManager) {
        // getCurrentWebViewPackage exists only from this API level, so older levels return no
        // current provider.
        if (Build.VERSION.SDK_INT < WebViewVersionPolicy.SDK_CURRENT_PROVIDER_API) {
            return null;
        }
        PackageInfo provider;
        try {
            provider = WebView.getCurrentWebViewPackage();
        } catch (RuntimeException ignored) {
            return null;
        }
        if (provider == null || provider.packageName == null) {
            return null;
        }
        // The PackageManager entry is preferred because it carries the enabled state. Its missing
        // version name is filled from the provider's own info.
        WebViewVersionPolicy.Candidate installed = installed(packageManager, provider.packageName);
        if (installed != null) {
            return installed.versionName != null
                    ? installed
                    : new WebViewVersionPolicy.Candidate(
                            installed.packageName,
                            provider.versionName,
                            installed.enabled
                    );
        }
        // Package lookup failed; fall back to the provider's own package info.
        return new WebViewVersionPolicy.Candidate(
                provider.packageName,
                provider.versionName,
                isEnabled(provider)
        );
    }

    private static WebViewVersionPolicy.Candidate installed(PackageManager packageManager, String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            PackageInfo info;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 added the PackageInfoFlags overload, so older levels use the deprecated
                // int-flag form.
                info = packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo legacy = packageManager.getPackageInfo(packageName, 0);
                info = legacy;
            }
            return new WebViewVersionPolicy.Candidate(
                    packageName,
                    info.versionName,
                    isEnabled(info)
            );
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // A missing package or any runtime failure yields null, which the policy treats as
            // unusable.
            return null;
        }
    }

    private static boolean isEnabled(PackageInfo info) {
        ApplicationInfo applicationInfo = info.applicationInfo;
        // Without ApplicationInfo the package is assumed enabled rather than skipped.
        return applicationInfo == null || applicationInfo.enabled;
    }

    private static String defaultUserAgent(Context context) {
        try {
            // Any runtime failure yields null, which makes the policy skip the user-agent source.
            return WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
