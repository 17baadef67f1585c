/*
 * Replaces the activity's content with a page explaining that the WebView is too old or that its
 * version could not be read. The page offers store, recheck and exit actions, plus a mobile-web
 * action when an allowed address exists. The required major version comes from
 * WebViewVersionPolicy, which uses the Huawei minimum only for the Huawei package. Recheck
 * inspects the WebView again and either restarts the app once it is supported or updates the body
 * and an alert. show must run first, because it fills the alert and inline-error fields that the
 * click handlers use.
 */
package ltd.huntinginfo.feng.crm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

final class WebViewTooOldScreen {
    private final AppCompatActivity activity;
    private final NativeBuildInfo buildInfo;
    private final int minVersion;
    private final int minHuaweiVersion;
    /**
     * Not final: recheck replaces it with a fresh inspection, so later text and store links use
     * the new provider.
     */
    private WebViewInspector.Info info;
    private TextView alert;
    private TextView inlineError;

    WebViewTooOldScreen(
            AppCompatActivity activity,
            WebViewInspector.Info info,
            int minVersion,
            int minHuaweiVersion
    ) {
        this.activity = activity;
        this.info = info;
        this.minVersion = minVersion;
        this.minHuaweiVersion = minHuaweiVersion;
        buildInfo = NativeBuildInfo.read(activity);
    }

    void show() {
        activity.setContentView(R.layout.feng_webview_too_old);
        alert = activity.findViewById(R.id.feng_webview_alert);
        inlineError = activity.findViewById(R.id.feng_webview_inline_error);
        renderBody();
        activity.findViewById(R.id.feng_webview_open_store).setOnClickListener(v -> openStore());
        activity.findViewById(R.id.feng_webview_recheck).setOnClickListener(v -> recheck());
        activity.findViewById(R.id.feng_webview_exit).setOnClickListener(v -> activity.finish());
        Button openMobileWeb = activity.findViewById(R.id.feng_webview_open_mobile_web);
        TextView mobileWebAddress = activity.findViewById(R.id.feng_webview_mobile_web_address);
        String mobileWebUrl = buildInfo.mobileWebUrl;
        // Without an allowed address, both mobile-web views are hidden.
        if (mobileWebUrl == null
                || !ExternalUrlPolicy.isAllowed(mobileWebUrl, FengShellPlugin.isDebuggable(activity))) {
            openMobileWeb.setVisibility(View.GONE);
            mobileWebAddress.setVisibility(View.GONE);
        } else {
            String displayedAddress = ExternalUrlPolicy.displayAddress(mobileWebUrl);
            mobileWebAddress.setText(activity.getString(buildInfo.isTrial()
                    ? R.string.feng_webview_mobile_web_address_trial
                    : R.string.feng_webview_mobile_web_address, displayedAddress));
            openMobileWeb.setContentDescription(activity.getString(
                    R.string.feng_webview_open_mobile_web_description, displayedAddress));
            openMobileWeb.setOnClickListener(v -> openMobileWeb(mobileWebUrl));
        }
        TextView title = activity.findViewById(R.id.feng_webview_title);
        title.post(() -> title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED));
    }

    private int required() {
        return WebViewVersionPolicy.requiredVersion(info.packageName, minVersion, minHuaweiVersion);
    }

    private void renderBody() {
        TextView body = activity.findViewById(R.id.feng_webview_body);
        int major = info.majorVersion();
        // A negative major means no version was read, so only the requirement is shown. Otherwise
        // the text shows both; for example, version 85.0.4183 appears as 85.
        body.setText(major < 0
                ? activity.getString(R.string.feng_webview_body_unknown, required())
                : activity.getString(R.string.feng_webview_body, required(), String.valueOf(major)));
    }

    private void recheck() {
        info = WebViewInspector.inspect(activity);
        // Support is judged with the same package-aware minimum that the text uses. For example,
        // com.huawei.webview at 85.0.1 passes when minHuaweiVersion is 80, even if minVersion is
        // higher.
        if (WebViewVersionPolicy.isSupported(info.packageName, info.versionName, minVersion, minHuaweiVersion)) {
            // Restart the process so WebView is initialized with the updated provider.
            AppRestart.restart(activity);
            return;
        }
        renderBody();
        int major = info.majorVersion();
        alert.setText(major < 0
                ? activity.getString(R.string.feng_webview_still_unknown)
                : activity.getString(R.string.feng_webview_still_old, String.valueOf(major)));
        alert.setVisibility(View.VISIBLE);
        // The alert is announced because it appears without moving accessibility focus.
        alert.announceForAccessibility(alert.getText());
    }

    private void openStore() {
        hideInlineError();
        // Covers a null package name in the info passed to the constructor.
        String provider = info.packageName != null
                ? info.packageName
                : WebViewInspector.DEFAULT_WEBVIEW_PACKAGE;
        // The package name is URI-encoded before it goes into the market details link.
        Intent marketIntent = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + Uri.encode(provider))
        );
        if (!start(marketIntent)) {
            // If no store handles the details link, any app-market app is opened through a main
            // selector. If that also fails, an inline message is shown.
            Intent fallback = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MARKET);
            if (!start(fallback)) {
                showInlineError(R.string.feng_webview_no_store);
            }
        }
    }

    private void openMobileWeb(String url) {
        hideInlineError();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (!start(intent)) {
            showInlineError(R.string.feng_webview_no_browser);
        }
    }

    private boolean start(Intent intent) {
        // NEW_TASK is added to every launch. A missing handler or a denied launch returns false
        // instead of throwing.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    private void showInlineError(@StringRes int message) {
        inlineError.setText(message);
        inlineError.setVisibility(View.VISIBLE);
    }

    private void hideInlineError() {
        inlineError.setVisibility(View.GONE);
    }
}
