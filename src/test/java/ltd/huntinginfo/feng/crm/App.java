package ltd.huntinginfo.feng.crm;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.core.content.FileProvider;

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

import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
        return launch(launcher());
    }

    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // FileProvider keeps the roots it parsed in a static cache, and each test has a new cache
        // directory.
        try {
            java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Captures the replies of one page call (several for an event listener). */
    static final class Call extends MessageHandler {
        final List<JSObject> replies = new CopyOnWriteArrayList<>();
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

        /** Waits for a reply made on another thread. */
        JSObject await() {
            App.await(() -> !replies.isEmpty());
            return reply();
        }
    }

    /**
     * Runs an action that restarts or leaves the app: AppRestart ends the process with
     * Runtime.exit, which is refused here so that the test can look at what was started.
     */
    @SuppressWarnings("removal")
    static void refusingExit(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exited) {
            // As the process would have ended here.
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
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
