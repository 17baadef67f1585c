/*
 * Hosts the web app on the Capacitor bridge and adds native safeguards around it. onCreate
 * registers the two plugins before the bridge is built, and load() checks the WebView version
 * first: it either shows a blocking screen and sets blockedByWebView, or loads the page. Once the
 * page runs, a watchdog and a render-process listener follow startup. When the renderer dies,
 * RestartBudget decides between relaunching the process (put off to onResume when the activity is
 * not in front) and a give-up screen. Plugins call back in through onStartupReport,
 * openAuthHandoff, failBlockedLogin and endAuthSession, and each of these moves its work onto the
 * main thread.
 */
package ltd.huntinginfo.feng.crm;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.Lifecycle;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.security.SecureRandom;

public class MainActivity extends BridgeActivity {

    private static final String LOG_TAG = "FengShell";

    // 本容器插件 id 与 Capacitor App 插件 id，用于从 bridge 查找插件。
    private static final String FENG_SHELL_PLUGIN_ID = "FengShell";
    private static final String CAPACITOR_APP_PLUGIN_ID = "App";


    /** 待执行的重启序号；0 表示没有待办。 */
    private int pendingRestart;

    /** 累计重启次数，避免无论怎么失败都永远重来。 */
    private RestartBudget restartBudget;

    /** 启动监控；未启动监控或已销毁时为 null。 */
    private StartupWatchdog startupWatchdog;

    /** 启动卡住/认输时显示的原生页面。 */
    private StartupStalledScreen stalledScreen;

    /** WebView 过旧时已决定不进入业务页，返回键应直接退出容器。 */
    private boolean blockedByWebView;

    /** 在线登录/注册浮层；只在首次认证拦截时创建。 */
    private AuthHandoffScreen authHandoff;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the androidx splash screen API requires.
        SplashScreen.installSplashScreen(this);
        // 必须在 super.onCreate() 之前注册：BridgeActivity 在 onCreate 内基于已注册映射创建 bridge
        registerPlugin(NavigationGuardPlugin.class);
        registerPlugin(FengShellPlugin.class);
        // BridgeActivity.onCreate runs load(), so blockedByWebView is already decided when it is
        // read below.
        super.onCreate(savedInstanceState);

        // The restart count from the previous process arrives in the launch intent.
        // carriedRestarts drops it when it is stale: 1 restart recorded 30 s ago carries 1, and
        // one recorded 90 s ago carries 0. elapsedRealtime keeps counting across processes since
        // boot, so the recorded time and the current time can be compared.
        restartBudget = new RestartBudget(RestartBudget.carriedRestarts(
                getIntent().getIntExtra(RestartBudget.EXTRA_RESTARTS, 0),
                getIntent().getLongExtra(RestartBudget.EXTRA_RESTARTED_AT, 0),
                SystemClock.elapsedRealtime()));

        // 门禁页、桥缺失或没有 App 插件时，由容器自己接管返回键。
        Bridge bridge = getBridge();
        if (blockedByWebView || bridge == null || bridge.getPlugin(CAPACITOR_APP_PLUGIN_ID) == null) {
            getOnBackPressedDispatcher().addCallback(this, new ContainerBackCallback());
        }

        // 被 WebView 版本门禁拦下时不做启动监控。
        if (!blockedByWebView && bridge != null) {
            startStartupWatch(bridge);
        }
    }


    /**
     * The stalled screen and the watchdog are built around the same budget, and the listener feeds
     * them page-start and renderer-death events from the bridge's WebView.
     */
    private void startStartupWatch(Bridge bridge) {
        stalledScreen = new StartupStalledScreen(this, restartBudget);
        startupWatchdog = new StartupWatchdog(stalledScreen, FengShellPlugin.isDebuggable(this));
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageStarted(WebView webView) {
                // The listener stays registered after the watchdog is cleared on renderer death or
                // destroy, hence the null check.
                if (startupWatchdog != null) {
                    startupWatchdog.onPageStarted();
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // Returning false here would let the system kill the whole app process along with
                // the renderer.
                onPageRenderProcessGone(webView);
                // 已自行处理渲染进程结束。
                return true;
            }
        });
    }

    /**
     * 页面渲染进程结束后摘掉死掉的 WebView，并在预算允许时拉起新的容器进程；
     * 预算耗尽则认输。
     */
    private void onPageRenderProcessGone(WebView gone) {
        // The watchdog is stopped first, because the dead page can no longer report startup.
        if (startupWatchdog != null) {
            startupWatchdog.destroy();
            startupWatchdog = null;
        }
        // 死掉的 WebView 必须从宿主里摘掉并销毁。
        if (gone.getParent() instanceof ViewGroup) {
            ((ViewGroup) gone.getParent()).removeView(gone);
        }
        gone.destroy();
        // 已经关掉的页面不能再拉起进程，也不要叠加 pending 任务。
        if (isFinishing() || pendingRestart > 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // With MAX_RESTARTS 2, a carried count of 0 gives next restart 1, which is allowed. A
        // carried count of 2 gives 3, so the give-up screen is shown instead.
        if (!restartBudget.mayRestart(now)) {
            showGaveUp();
            return;
        }
        // Activity 不在前台时挂起到 onResume 再重启。
        pendingRestart = restartBudget.nextRestart(now);
        if (FengShellPlugin.isDebuggable(this)) {
            Log.i(LOG_TAG, "page render process gone, restart " + pendingRestart);
        }
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            restartPending();
        } // 否则交给下一次 onResume
    }

    private void restartPending() {
        // The pending value is cleared before the attempt, so a failed restart is not tried again
        // by the next onResume; the failure goes to the give-up screen instead.
        int restarts = pendingRestart;
        pendingRestart = 0;
        if (!AppRestart.restart(this, restarts)) {
            showGaveUp();
        }
    }

    /** 重试次数耗尽或拉不起进程时认输，留一个诊断码方便核对日志。 */
    private void showGaveUp() {
        // A fresh code is made for each give-up. It is logged only in debuggable builds, so the
        // code the user sees can be matched against the logs.
        String code = StartupWatchPolicy.diagnosticCode(new SecureRandom());
        if (FengShellPlugin.isDebuggable(this)) {
            Log.i(LOG_TAG, "page cannot be shown, diagnostic code " + code);
        }
        // stalledScreen is set in startStartupWatch, and this path is reached only from the
        // listener registered there, so it is not null here.
        stalledScreen.hide();
        stalledScreen.showGaveUp(code);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a restart that was put off because the renderer died while the activity was not
        // resumed.
        if (pendingRestart > 0) {
            restartPending();
        }
    }


    /**
     * JS 侧的启动报告。
     * <p>经 runOnUiThread 回到主线程，避免与进程结束回调交错。
     */
    void onStartupReport(String value) {
        runOnUiThread(() -> {
            // restartBudget is assigned only after super.onCreate returns, hence the null check.
            // Only the first "ready" report sets the ready time.
            if (StartupWatchPolicy.PHASE_READY.equals(value) && restartBudget != null) {
                restartBudget.onReady(SystemClock.elapsedRealtime());
            }
            if (startupWatchdog != null) {
                startupWatchdog.onReport(value);
            }
        });
    }

    /**
     * 在 BridgeActivity.load() 之上插入 WebView 版本门禁。
     *
     * <p>门槛来自 CapConfig；不满足时显示原生门禁页，不加载业务页。
     */
    @Override
    protected void load() {
        // config can still be null at this point, so the default configuration is loaded from the
        // context.
        CapConfig cfg = (this.config != null) ? this.config : CapConfig.loadDefault(this);
        int minRequired = cfg.getMinWebViewVersion();
        int minHuaweiRequired = cfg.getMinHuaweiWebViewVersion();

        WebViewInspector.Info info = WebViewInspector.inspect(this);
        if (!WebViewVersionPolicy.isSupported(info.packageName, info.versionName, minRequired, minHuaweiRequired)) {
            // onCreate reads this flag after super.onCreate to skip the watchdog and install the
            // back callback, and openAuthHandoff ignores requests while it is set.
            blockedByWebView = true;
            new WebViewTooOldScreen(this, info, minRequired, minHuaweiRequired).show();
            // 不调 super —— 根本不能让业务页在过旧的 WebView 里起跑
            return;
        }

        // 在 bridge 启动、构建产物开始执行之前清理 Cookie（每进程一次）。
        WebDataCleaner.clearCookiesOncePerProcess();

        if (FengShellPlugin.isDebuggable(this)) {
            Log.i(LOG_TAG, "document-start script supported: "
                    + WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT));
        }
        // The bridge and its WebView exist only after super.load(), so the mixed-content setting
        // below has to follow it.
        super.load();

        // 试用线直连网关时按策略允许混合内容。
        NativeBuildInfo build = NativeBuildInfo.read(this);
        Bridge bridge = getBridge();
        // MIXED_CONTENT_ALWAYS_ALLOW lets the page load http resources. It is applied only when
        // the policy approves, based on the debuggable flag, the trial profile and the gateway
        // origin.
        if (bridge != null && bridge.getWebView() != null
                && AuthHandoffPolicy.allowsTrialLanMixedContent(
                FengShellPlugin.isDebuggable(this), build.isTrial(), build.gatewayOrigin)) {
            bridge.getWebView().getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }

    @Override
    public void onDestroy() {
        // The watchdog and the auth overlay are released before super.onDestroy tears down the
        // bridge.
        if (startupWatchdog != null) {
            startupWatchdog.destroy();
            startupWatchdog = null;
        }
        if (authHandoff != null) {
            authHandoff.destroy();
            authHandoff = null;
        }
        super.onDestroy();
    }

    // ===== 首方认证浮层 =====

    /** 插件可能从非主线程调用进来，全部动作落到主线程。 */
    void openAuthHandoff(String authUrl) {
        runOnUiThread(() -> {
            if (blockedByWebView || isFinishing() || getBridge() == null) {
                return;
            }
            // The overlay is created once and reused for later opens, and it reports through
            // onAuthHandoffFinished.
            if (authHandoff == null) {
                authHandoff = new AuthHandoffScreen(this, NativeBuildInfo.read(this),
                        FengShellPlugin.isDebuggable(this), this::onAuthHandoffFinished);
            }
            FengShellPlugin shell = shellPlugin();
            // Dark appearance is assumed when the shell plugin cannot be found.
            authHandoff.open(authUrl, shell == null || shell.isDarkAppearance(),
                    getBridge().getWebView());
        });
    }

    /** 登录请求被拦下且认证浮层未显示时，直接报告服务端失败。 */
    void failBlockedLogin() {
        runOnUiThread(() -> {
            // While the overlay is showing, it gives the result. Otherwise a SERVER failure is
            // built and sent through the same finish path.
            if (authHandoff != null && authHandoff.isShowing()) {
                // 浮层在显示，结果由它给出。
                return;
            }
            onAuthHandoffFinished(AuthHandoffFlow.Result.failed(AuthHandoffPolicy.Reason.SERVER));
        });
    }

    /** 终止会话时清理 Cookie。 */
    void endAuthSession() {
        runOnUiThread(() -> WebDataCleaner.clearCookies(null));
    }

    private void onAuthHandoffFinished(AuthHandoffFlow.Result result) {
        FengShellPlugin shell = shellPlugin();
        // JS listeners take precedence. Without them, only a "callback" outcome has an effect, and
        // every other outcome is dropped.
        if (shell != null && shell.hasAuthHandoffListeners()) {
            // 有监听方时交给 JS 侧处理。
            shell.emitAuthHandoff(result);
            return;
        }
        Bridge bridge = getBridge();
        if (AuthHandoffFlow.Result.CALLBACK.equals(result.outcome)
                && bridge != null && bridge.getWebView() != null) {
            // 没有监听方时由原生层加载回调地址。
            bridge.getWebView().loadUrl(result.url);
        }
    }

    /**
     * Returns null when the bridge, the handle or the instance is missing, or when the instance is
     * not a FengShellPlugin.
     */
    private FengShellPlugin shellPlugin() {
        Bridge bridge = getBridge();
        PluginHandle handle = (bridge == null) ? null : bridge.getPlugin(FENG_SHELL_PLUGIN_ID);
        Plugin instance = (handle == null) ? null : handle.getInstance();
        return (instance instanceof FengShellPlugin) ? (FengShellPlugin) instance : null;
    }

    private final class ContainerBackCallback extends OnBackPressedCallback {

        ContainerBackCallback() {
            // Enabled from the start.
            super(true);
        }

        @Override
        public void handleOnBackPressed() {
            if (blockedByWebView) {
                // 门禁页没有"后退"可言，直接退出。
                finish();
                return;
            }
            Bridge bridge = getBridge();
            WebView webView = (bridge == null) ? null : bridge.getWebView();
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
            // 暂时禁用自身，把这次返回交给其余处理者，之后恢复。
            setEnabled(false);
            try {
                getOnBackPressedDispatcher().onBackPressed();
            } finally {
                setEnabled(true);
            }
        }
    }
}
