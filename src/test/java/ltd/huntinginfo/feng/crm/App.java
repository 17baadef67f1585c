package ltd.huntinginfo.feng.crm;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Starts the app the way Android does and calls its plugins the way the page does. */
final class App {
    private App() {
    }

    /** Sets the WebView provider the device reports; null leaves none. */
    static void webView(String versionName) {
        if (versionName == null) {
            ShadowWebView.setCurrentWebViewPackage(null);
            return;
        }
        PackageInfo provider = new PackageInfo();
        provider.packageName = WebViewInspector.DEFAULT_WEBVIEW_PACKAGE;
        provider.versionName = versionName;
        provider.applicationInfo = new ApplicationInfo();
        provider.applicationInfo.enabled = true;
        ShadowWebView.setCurrentWebViewPackage(provider);
    }

    /** Launches MainActivity from the launcher intent, with a WebView provider new enough. */
    static ActivityController<MainActivity> start() {
        webView("120.0.6099.230");
        return launch();
    }

    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Captures the replies of one page call (several for an event listener). */
    static final class Call extends MessageHandler {
        final List<JSObject> replies = new ArrayList<>();
        final PluginCall pluginCall;

        Call(Bridge bridge, String pluginId, String method, JSObject data) {
            super(bridge, bridge.getWebView(), null);
            pluginCall = new PluginCall(this, pluginId, "cb" + System.nanoTime(), method, data);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
            try {
                replies.add(error != null
                        ? new JSObject().put("error", new JSObject(error.toString()))
                        : success == null ? new JSObject() : new JSObject(success.toString()));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        JSObject reply() {
            ShadowLooper.idleMainLooper();
            return replies.isEmpty() ? null : replies.get(replies.size() - 1);
        }
    }

    /** Calls a FengShell method as the page does and returns the call, its replies captured. */
    static Call shell(MainActivity activity, String method, JSObject data) {
        Bridge bridge = activity.getBridge();
        Call call = new Call(bridge, "FengShell", method, data);
        try {
            bridge.getPlugin("FengShell").invoke(method, call.pluginCall);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return call;
    }
}
