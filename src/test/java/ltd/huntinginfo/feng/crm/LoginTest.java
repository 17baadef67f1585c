/*
 * Exercises the page's navigation guard and the in-app login overlay by calling their
 * WebViewClient callbacks directly with built requests, errors and page events. It then checks
 * which overlay views are shown, which URLs are loaded, which intents are started and which
 * authHandoff events reach the page. navigate() asks the bridge's client about a URL and then
 * idles the main looper. listenForLogin() keeps an addListener call open, whose latest reply is
 * the newest handoff event. The overlay's WebView and client are read from the holder view after
 * each navigation.
 */
package ltd.huntinginfo.feng.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The navigation guard and the login overlay, driven as the WebViews would drive them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static final String GATEWAY = "https://gateway.example.com";
    static final String CALLBACK = "https://localhost/oauth/callback?code=c1&state=s1";
    /**
     * An OAuth2 authorization request with PKCE method S256, whose redirect_uri is CALLBACK's path
     * on localhost and whose state s1 matches CALLBACK's.
     */
    static final String AUTHORIZE = GATEWAY + "/auth/oauth2/authorize?response_type=code&client_id=crm"
            + "&redirect_uri=https%3A%2F%2Flocalhost%2Foauth%2Fcallback&state=s1"
            + "&code_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM&code_challenge_method=S256";

    private MainActivity activity;

    @Before
    public void start() {
        activity = App.start().get();
    }

    /** Navigates the page's WebView as it asks its client, and returns whether the load is cancelled. */
    private boolean navigate(String url) {
        boolean cancelled = activity.getBridge().getWebViewClient()
                .shouldOverrideUrlLoading(activity.getBridge().getWebView(), request(url));
        // Idling lets posted work, such as showing the overlay or starting an activity, run before
        // the test inspects the result.
        ShadowLooper.idleMainLooper();
        return cancelled;
    }

    /**
     * Shapes each request as a tapped main-frame GET link: it has a gesture, is not a redirect and
     * carries no headers. Only the URL varies between calls.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private App.Call listenForLogin() {
        return App.shell(activity, "addListener", new JSObject().put("eventName", "authHandoff"));
    }

    private boolean shown(int id) {
        return MainActivityTest.shown(activity, id);
    }

    /**
     * Takes the holder's last child, which is the most recently added WebView.
     */
    private WebView overlayWebView() {
        ViewGroup holder = activity.findViewById(R.id.feng_auth_web_holder);
        return (WebView) holder.getChildAt(holder.getChildCount() - 1);
    }

    private WebViewClient overlayClient() {
        return shadowOf(overlayWebView()).getWebViewClient();
    }

    @Test
    public void authorizeUrlOpensTheLoginOverlay() {
        // The page's WebView must not load the authorize URL itself. The overlay must load it
        // instead and show its "going" state.
        assertTrue(navigate(AUTHORIZE));
        assertTrue(shown(R.id.feng_auth_going));
        assertEquals(AUTHORIZE, shadowOf(overlayWebView()).getLastLoadedUrl());
    }

    @Test
    public void guardBlocksReportsEndsSessionsAndSendsLocalHostsToTheBrowser() {
        assertTrue(navigate("intent://scan#Intent;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        App.Call login = listenForLogin();
        // Replacing S256 with plain must get the request refused: no overlay appears, and the
        // listener receives failed with reason server.
        assertTrue(navigate(AUTHORIZE.replace("S256", "plain")));
        assertFalse(shown(R.id.feng_auth_going));
        assertEquals("failed", login.reply().getString("outcome"));
        assertEquals("server", login.reply().getString("reason"));

        CookieManager.getInstance().setCookie(GATEWAY, "sso=1");
        // Navigating to the gateway's logout path is cancelled and must remove the gateway's
        // cookies.
        assertTrue(navigate(GATEWAY + "/auth/oauth2/logout"));
        assertNull(CookieManager.getInstance().getCookie(GATEWAY));

        // LAN and loopback addresses, ports included, are cancelled in the page and handed to an
        // outside activity with the URL unchanged.
        assertTrue(navigate("https://192.168.1.20/report"));
        assertEquals("https://192.168.1.20/report", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(navigate("https://127.0.0.1:8443/"));
        assertEquals("https://127.0.0.1:8443/", shadowOf(activity).getNextStartedActivity().getDataString());

        NavigationGuardPlugin guard = (NavigationGuardPlugin) activity.getBridge()
                .getPlugin("FengNavigationGuard").getInstance();
        // A public https URL must get null from shouldOverrideLoad, which leaves the guard without
        // an override for it.
        assertNull(guard.shouldOverrideLoad(Uri.parse("https://example.com/")));
    }

    @Test
    public void callbackEndsTheLoginAndReachesThePage() {
        App.Call login = listenForLogin();
        navigate(AUTHORIZE);
        // Once the login page commits, the "going" state must give way to the overlay WebView, and
        // the address bar must show the gateway host.
        overlayClient().onPageCommitVisible(overlayWebView(), GATEWAY + "/auth/login");
        assertFalse(shown(R.id.feng_auth_going));
        assertTrue(overlayWebView().isShown());
        assertTrue(MainActivityTest.text(activity, R.id.feng_auth_address).contains("gateway.example.com"));

        // With a listener present, the overlay must intercept the callback, send outcome callback
        // together with the full URL, and hide the bar.
        assertTrue(overlayClient().shouldOverrideUrlLoading(overlayWebView(), request(CALLBACK)));
        ShadowLooper.idleMainLooper();
        assertEquals("callback", login.reply().getString("outcome"));
        assertEquals(CALLBACK, login.reply().getString("url"));
        assertFalse(shown(R.id.feng_auth_bar));
    }

    @Test
    public void callbackWithoutAListenerLoadsInThePage() {
        navigate(AUTHORIZE);
        // With no listener, seeing the callback start in the overlay must make the page's own
        // WebView load it.
        overlayClient().onPageStarted(overlayWebView(), CALLBACK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(CALLBACK, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void failuresShowTheirReasonAndCodeThenRetryOrEnd() {
        App.Call login = listenForLogin();
        navigate(AUTHORIZE);
        // A host lookup error must show the offline reason. The copy button must place text on the
        // clipboard that the shown diagnostic ends with.
        overlayClient().onReceivedError(overlayWebView(), request(AUTHORIZE), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertTrue(shown(R.id.feng_auth_failed));
        assertEquals(activity.getString(R.string.feng_auth_reason_offline), MainActivityTest.text(activity, R.id.feng_auth_failed_text));
        String diagnostic = MainActivityTest.text(activity, R.id.feng_auth_diagnostic);
        activity.findViewById(R.id.feng_auth_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(diagnostic.endsWith(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));

        // Each retry must show "going" again. An HTTP 502 then maps to the server reason, and an
        // untrusted certificate maps to the certificate reason.
        activity.findViewById(R.id.feng_auth_retry).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(R.id.feng_auth_going));
        overlayClient().onReceivedHttpError(overlayWebView(), request(AUTHORIZE), new WebResourceResponse(
                "text/html", "UTF-8", 502, "Bad Gateway", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])));
        assertEquals(activity.getString(R.string.feng_auth_reason_server), MainActivityTest.text(activity, R.id.feng_auth_failed_text));

        activity.findViewById(R.id.feng_auth_retry).performClick();
        ShadowLooper.idleMainLooper();
        overlayClient().onReceivedSslError(overlayWebView(), new SslErrorHandler() { }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("gateway", "ca", (Date) null, (Date) null), GATEWAY));
        assertEquals(activity.getString(R.string.feng_auth_reason_certificate), MainActivityTest.text(activity, R.id.feng_auth_failed_text));

        activity.findViewById(R.id.feng_auth_retry).performClick();
        // Fifteen seconds without a page event must produce the timeout reason. Pressing back then
        // ends the login as failed with reason timeout.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(activity.getString(R.string.feng_auth_reason_timeout), MainActivityTest.text(activity, R.id.feng_auth_failed_text));
        activity.findViewById(R.id.feng_auth_back).performClick();
        assertEquals("failed", login.reply().getString("outcome"));
        assertEquals("timeout", login.reply().getString("reason"));

        // A fresh login that is closed with the close button must answer cancelled.
        navigate(AUTHORIZE);
        activity.findViewById(R.id.feng_auth_close).performClick();
        assertEquals("cancelled", login.reply().getString("outcome"));
    }

    @Test
    public void backKeyWalksTheOverlayHistoryThenCloses() {
        App.Call login = listenForLogin();
        navigate(AUTHORIZE);
        WebView overlay = overlayWebView();
        overlayClient().onPageCommitVisible(overlay, GATEWAY + "/auth/login");
        // While the overlay can go back, a back press must call goBack once and keep the bar
        // shown. Once it cannot, back must cancel the login without finishing the activity.
        shadowOf(overlay).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(overlay).getGoBackInvocations());
        assertTrue(shown(R.id.feng_auth_bar));

        shadowOf(overlay).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("cancelled", login.reply().getString("outcome"));
        assertFalse(activity.isFinishing());
    }
}
