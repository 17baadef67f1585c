/*
 * Capacitor plugin that vets each navigation of the main WebView. load reads the gateway origin
 * once from the build manifest. shouldOverrideLoad asks AuthHandoffPolicy for a decision, then
 * blocks the load, passes auth URLs to MainActivity's overlay, ends the session, or opens the URL
 * in a browser. Returning true cancels the WebView load, and returning null leaves the decision to
 * Capacitor.
 */
package ltd.huntinginfo.feng.crm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FengNavigationGuard")
public class NavigationGuardPlugin extends Plugin {

    private String gatewayOrigin;

    @Override
    public void load() {
        // A missing manifest gives a null origin, which is passed to the policy unchanged.
        gatewayOrigin = NativeBuildInfo.read(getContext()).gatewayOrigin;
    }

    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        String value = (url == null) ? null : url.toString();
        switch (AuthHandoffPolicy.forMainWebView(value, gatewayOrigin)) {
            case BLOCK:
                // Only blocked login requests report a failure to the activity; other blocked
                // loads are cancelled silently.
                if (AuthHandoffPolicy.isBlockedLoginRequest(value, gatewayOrigin)) {
                    MainActivity activity = mainActivity();
                    // The host activity may not be a MainActivity, in which case nothing is
                    // forwarded, but the load is still cancelled.
                    if (activity != null) {
                        activity.failBlockedLogin();
                    }
                }
                return true;
            case OPEN_AUTH:
                MainActivity activity = mainActivity();
                if (activity != null) {
                    activity.openAuthHandoff(value);
                }
                return true;
            case END_SESSION:
                MainActivity sessionActivity = mainActivity();
                if (sessionActivity != null) {
                    sessionActivity.endAuthSession();
                }
                return true;
            case EXTERNAL:
                openInBrowser(getContext(), value, FengShellPlugin.isDebuggable(getContext()));
                return true;
            default:
                // null means the plugin has no opinion, so Capacitor applies its own handling.
                return null;
        }
    }

    private MainActivity mainActivity() {
        AppCompatActivity activity = getActivity();
        return (activity instanceof MainActivity) ? (MainActivity) activity : null;
    }

    /** 只打开 ExternalUrlPolicy 允许的地址。 */
    static void openInBrowser(Context context, String url, boolean debuggable) {
        // When the context is null or the URL is not allowed, nothing opens; the caller has
        // already cancelled the load.
        if (context == null || !ExternalUrlPolicy.isAllowed(url, debuggable)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // ACTION_VIEW + BROWSABLE 是零权限方案，无需 <queries>。
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK is required when starting an activity from a context that may not be an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // 没有可处理的应用或无权启动时忽略。
        }
    }
}
