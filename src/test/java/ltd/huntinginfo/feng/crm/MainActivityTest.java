/*
 * Runs MainActivity under Robolectric and checks what it does as Android drives it: clearing
 * cookies on a cold start, the gate for an old or missing WebView, the startup watch and its
 * prompt, restarts after a renderer crash within a budget, back navigation, and mixed content for
 * trial builds. Each test starts the activity through App's helpers and then works the real views
 * or the bridge's WebView client. Results are read from Robolectric shadows of the activity, the
 * WebView and the main looper. Some tests change process-wide state first: the cleaner's static
 * flag, the CookieManager singleton, the application's debuggable flag and its asset paths.
 */
package ltd.huntinginfo.feng.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The jobs MainActivity does as Android drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Casts the view to TextView, so an id that is missing or names another kind of view throws
     * instead of returning text.
     */
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null-safe, and isShown is true only when the view and every ancestor are visible and
     * attached.
     */
    static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void startLoadsThePageOnTheBridgeWithBothPlugins() throws Exception {
        // As in a new process, whose first start clears the cookies.
        Field cleared = WebDataCleaner.class.getDeclaredField("COLD_START_CLEARED");
        // setAccessible lets the test write the flag whatever its access modifier; setting it to
        // false makes the next start act as the first in a process.
        cleared.setAccessible(true);
        ((AtomicBoolean) cleared.get(null)).set(false);
        // A far-future expiry keeps the cookie from being a session cookie, so only an explicit
        // clear removes it.
        CookieManager.getInstance().setCookie("https://localhost", "old=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();

        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // Turning the device keeps the activity and its page, so nothing the user typed is lost.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Robolectric recreates an activity on a configuration change unless the activity handles
        // the change itself, so both assertSame checks fail if the activity is rebuilt.
        assertSame(activity, controller.get());
        assertSame(webView, activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("FengShell"));
        assertNotNull(activity.getBridge().getPlugin("FengNavigationGuard"));
        assertNull(CookieManager.getInstance().getCookie("https://localhost"));
        CookieManager.getInstance().setCookie("https://localhost", "new=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
        // The flag is now set, so this second start must keep the cookie; getCookie returns only
        // the name=value pair.
        App.start();
        assertEquals("new=1", CookieManager.getInstance().getCookie("https://localhost"));
    }

    @Test
    public void oldWebViewGetsTheGateWhoseRecheckAlertsAndBackExits() {
        // Version 59 is below the minimum of 60 that the body text names, so the gate shows
        // instead of the page.
        App.webView("59.0.3071.125");
        MainActivity activity = App.launch().get();

        assertEquals("系统 WebView 版本过旧", text(activity, R.id.feng_webview_title));
        assertTrue(text(activity, R.id.feng_webview_body).contains("60"));
        assertTrue(text(activity, R.id.feng_webview_body).contains("59"));
        activity.findViewById(R.id.feng_webview_recheck).performClick();
        assertTrue(shown(activity, R.id.feng_webview_alert));
        assertTrue(text(activity, R.id.feng_webview_alert).contains("59"));

        App.webView("120.0.6099.230");
        // With a version that now passes, recheck relaunches the activity's own component rather
        // than showing the alert again.
        App.refusingExit(() -> activity.findViewById(R.id.feng_webview_recheck).performClick());
        assertEquals(activity.getComponentName(), shadowOf(activity).getNextStartedActivity().getComponent());

        // On the gate, back finishes the activity; there is no page to go back in.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gateOffersTheMobileWebAndTheStore() {
        App.webView(null);
        MainActivity activity = App.launch().get();

        assertTrue(text(activity, R.id.feng_webview_mobile_web_address).contains("m.example.com"));
        activity.findViewById(R.id.feng_webview_open_mobile_web).performClick();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent from the click just before it.
        assertEquals("https://m.example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.feng_webview_open_store).performClick();
        assertEquals("market://details?id=com.google.android.webview",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // No store app and no browser on the device.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, nothing resolves the intent; the inline error shows the
        // activity handled the failed start.
        activity.findViewById(R.id.feng_webview_open_store).performClick();
        assertEquals(activity.getString(R.string.feng_webview_no_store), text(activity, R.id.feng_webview_inline_error));
        activity.findViewById(R.id.feng_webview_open_mobile_web).performClick();
        assertEquals(activity.getString(R.string.feng_webview_no_browser), text(activity, R.id.feng_webview_inline_error));
    }

    @Test
    public void startupWithoutReadyStallsAndRetryRestartsWithTheCount() {
        MainActivity activity = App.start().get();
        // Thirty seconds is the startup deadline (StartupWatchPolicy reports 30_000 ms at time 0),
        // so with no ready report the stall prompt appears.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);

        assertEquals("页面启动未完成", text(activity, R.id.feng_startup_title));
        assertTrue(text(activity, R.id.feng_startup_body).contains("30"));
        // The diagnostic ends in two groups of four uppercase hex digits, such as 1A2B-FF00.
        assertTrue(text(activity, R.id.feng_startup_diagnostic).matches(".*[0-9A-F]{4}-[0-9A-F]{4}"));
        App.refusingExit(() -> activity.findViewById(R.id.feng_startup_retry).performClick());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // A first start carries no count, so the restart intent holds 0 + 1 = 1 and a positive
        // elapsedRealtime stamp.
        assertEquals(1, restart.getIntExtra(RestartBudget.EXTRA_RESTARTS, 0));
        assertTrue(restart.getLongExtra(RestartBudget.EXTRA_RESTARTED_AT, 0) > 0);
        App.refusingExit(() -> activity.findViewById(R.id.feng_startup_exit).performClick());
    }

    @Test
    public void startupWatchPausesHidesOnAReportAndRestartsOnANewPage() {
        MainActivity activity = App.start().get();
        // A consent report pauses the watch: even 60 s later no prompt appears.
        activity.onStartupReport("consent");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(shown(activity, R.id.feng_startup_title));

        activity.onStartupReport("loading");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(shown(activity, R.id.feng_startup_title));
        // A fresh loading report hides the prompt and starts a new 30 s deadline; idleMainLooper
        // runs only the tasks already due.
        activity.onStartupReport("loading");
        ShadowLooper.idleMainLooper();
        assertFalse(shown(activity, R.id.feng_startup_title));

        activity.onStartupReport("ready");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(shown(activity, R.id.feng_startup_title));
        WebView webView = activity.getBridge().getWebView();
        // After ready, a new page start arms the watch again, so 30 s without a report brings the
        // prompt back.
        activity.getBridge().getWebViewClient().onPageStarted(webView, "https://localhost/", null);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(shown(activity, R.id.feng_startup_title));
    }

    @Test
    public void rendererCrashRemovesTheWebViewAndRestartsWhenResumed() {
        ActivityController<MainActivity> controller = App.start();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();

        // The activity is paused first, so the crash only tears down the WebView and the restart
        // waits until resume.
        controller.pause();
        // Returning true tells WebView the app handled the renderer's death; returning false would
        // let the app process be killed.
        assertTrue(activity.getBridge().getWebViewClient().onRenderProcessGone(webView, null));
        assertNull(webView.getParent());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(shadowOf(activity).getNextStartedActivity());

        App.refusingExit(controller::resume);
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra(RestartBudget.EXTRA_RESTARTS, 0));
    }

    @Test
    public void rendererCrashWithTheBudgetSpentGivesUp() {
        // The count is already at MAX_RESTARTS and stamped now, so it is still inside the carry
        // window and no restart is left.
        Intent carried = App.launcher()
                .putExtra(RestartBudget.EXTRA_RESTARTS, RestartBudget.MAX_RESTARTS)
                .putExtra(RestartBudget.EXTRA_RESTARTED_AT, SystemClock.elapsedRealtime());
        // A supported version keeps the version gate from covering the give-up screen this test
        // checks.
        App.webView("120.0.6099.230");
        MainActivity activity = App.launch(carried).get();
        WebView webView = activity.getBridge().getWebView();

        activity.getBridge().getWebViewClient().onRenderProcessGone(webView, null);
        assertEquals("页面无法显示", text(activity, R.id.feng_startup_title));
        assertFalse(shown(activity, R.id.feng_startup_retry));
        assertTrue(text(activity, R.id.feng_startup_mobile_web_address).contains("m.example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesBackInThePageThenLeaves() {
        MainActivity activity = App.start().get();
        WebView webView = activity.getBridge().getWebView();
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The count stays at 1 because the page can no longer go back, so this press leaves the
        // activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trialLanBuildAllowsMixedContentOnlyWhenDebuggable() throws Exception {
        // The shipped manifest is no trial build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Even a debuggable app keeps mixed content blocked while the manifest's profile is
        // production.
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContent());

        File trial = File.createTempFile("trial", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(trial))) {
            // The temp file is a zip laid out like an APK, so addAssetPath can serve this
            // manifest; its gateway is an http origin on a private IPv4 address with no path,
            // which is the only form allowsTrialLanMixedContent accepts.
            zip.putNextEntry(new ZipEntry("assets/" + NativeBuildInfo.MANIFEST_ASSET));
            zip.write("{\"profile\":\"trial\",\"gatewayOrigin\":\"http://192.168.1.20:8080\"}"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The trial build's manifest laid over the shipped one.
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(trial.getPath());
        // Trial profile, LAN gateway and debuggable together give ALWAYS_ALLOW.
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContent());
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContent());
    }

    private static int mixedContent() {
        // Each call starts a new activity, so the mode reflects the flags and assets as they are
        // at that moment.
        return App.start().get().getBridge().getWebView().getSettings().getMixedContentMode();
    }
}
