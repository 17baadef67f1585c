package ltd.huntinginfo.feng.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the jobs rest on, each class's cases grouped. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void externalUrlPolicy() {
        assertTrue(ExternalUrlPolicy.isAllowed("https://example.com/a?b=1", false));
        assertFalse(ExternalUrlPolicy.isAllowed("http://example.com/", false));
        assertTrue(ExternalUrlPolicy.isAllowed("HTTP://example.com/", true));
        for (String refused : new String[] {null, "", "https://", "/relative", "https://user:pw@example.com/",
                "javascript:alert(1)", "file:///sdcard/a", "intent://x#Intent;end", "market://details?id=a", "ht tp://x"}) {
            assertFalse(refused, ExternalUrlPolicy.isAllowed(refused, true));
        }
        assertEquals("m.example.com", ExternalUrlPolicy.displayAddress("https://m.example.com/app?x=1"));
        assertEquals("192.168.1.20:8080", ExternalUrlPolicy.displayAddress("http://192.168.1.20:8080/"));

        for (String lan : new String[] {"10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1"}) {
            assertTrue(lan, ExternalUrlPolicy.isPrivateIpv4(lan));
        }
        for (String other : new String[] {null, "172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1", "127.0.0.1",
                "10.0.0.256", "10.0.0", "010.0.0.1", "10.0.0.1.5", "lan.example.com"}) {
            assertFalse(other, ExternalUrlPolicy.isPrivateIpv4(other));
        }
    }

    @Test
    public void attachmentFilesCleanNamesAndNeverReuseOne() {
        assertEquals("c.txt", AttachmentFiles.safeDisplayName("a/b\\c.txt"));
        assertEquals("ab.txt", AttachmentFiles.safeDisplayName("a\u202E:b\u0007.txt"));
        assertEquals(AttachmentFiles.DEFAULT_NAME, AttachmentFiles.safeDisplayName(" ..."));
        assertEquals(AttachmentFiles.DEFAULT_NAME, AttachmentFiles.safeDisplayName(null));
        String longName = AttachmentFiles.safeDisplayName(new String(new char[100]).replace('\0', '表') + ".pdf");
        assertEquals(75 + 4, longName.length());
        assertTrue(longName.endsWith(".pdf"));

        Set<String> taken = new HashSet<>(Arrays.asList("a.txt", "a (1).txt", ".env"));
        assertEquals("b.txt", AttachmentFiles.uniqueName("b.txt", taken::contains));
        assertEquals("a (2).txt", AttachmentFiles.uniqueName("a.txt", taken::contains));
        assertEquals(".env (1)", AttachmentFiles.uniqueName(".env", taken::contains));
    }

    @Test
    public void nativeBuildInfoParsesStringsAndRefusesOversizeManifests() throws Exception {
        NativeBuildInfo info = NativeBuildInfo.parse("{\"mobileWebUrl\":\"https://m.example.com/\","
                + "\"profile\":\"trial\",\"gatewayOrigin\":\"\"}");
        assertEquals("https://m.example.com/", info.mobileWebUrl);
        assertTrue(info.isTrial());
        assertNull(info.gatewayOrigin);
        assertNull(NativeBuildInfo.parse("{\"profile\":1}").profile);
        assertNull(NativeBuildInfo.parse("not json").mobileWebUrl);

        assertEquals("production", NativeBuildInfo.read(RuntimeEnvironment.getApplication()).profile);
        char[] padding = new char[64 * 1024];
        Arrays.fill(padding, ' ');
        File oversize = File.createTempFile("oversize", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(oversize))) {
            zip.putNextEntry(new ZipEntry("assets/" + NativeBuildInfo.MANIFEST_ASSET));
            zip.write(("{\"profile\":\"trial\"}" + new String(padding)).getBytes(StandardCharsets.UTF_8));
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(oversize.getPath());
        assertNull(NativeBuildInfo.read(RuntimeEnvironment.getApplication()).profile);
    }

    static final String GATEWAY = LoginTest.GATEWAY;

    @Test
    public void authHandoffPolicyDecisions() {
        assertEquals(AuthHandoffPolicy.MainDecision.OPEN_AUTH, AuthHandoffPolicy.forMainWebView(LoginTest.AUTHORIZE, GATEWAY));
        assertEquals(AuthHandoffPolicy.MainDecision.DEFAULT, AuthHandoffPolicy.forMainWebView("https://localhost/home", GATEWAY));
        assertEquals(AuthHandoffPolicy.MainDecision.EXTERNAL, AuthHandoffPolicy.forMainWebView(GATEWAY + "/help", GATEWAY));
        assertEquals(AuthHandoffPolicy.MainDecision.BLOCK, AuthHandoffPolicy.forMainWebView("https://u@example.com/", GATEWAY));
        // Without a gateway, an authorize URL is no login, but it carries the callback.
        assertEquals(AuthHandoffPolicy.MainDecision.BLOCK, AuthHandoffPolicy.forMainWebView(LoginTest.AUTHORIZE, null));
        assertTrue(AuthHandoffPolicy.isBlockedLoginRequest(LoginTest.AUTHORIZE, null));
        assertFalse(AuthHandoffPolicy.isBlockedLoginRequest("https://u@example.com/", GATEWAY));

        String authorize = LoginTest.AUTHORIZE;
        assertTrue(AuthHandoffPolicy.isAcceptableAuthorizeRequest(URI.create(authorize)));
        for (String refused : new String[] {authorize + "#f", authorize + "&state=again",
                authorize.replace("response_type=code", "response_type=token"),
                authorize.replace("code_challenge=E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", "code_challenge=short"),
                authorize.replace("state=s1", "state=a.b"), authorize.replace("client_id=crm", "client_id=")}) {
            assertFalse(refused, AuthHandoffPolicy.isAcceptableAuthorizeRequest(URI.create(refused)));
        }
        assertTrue(AuthHandoffPolicy.mentionsLocalCallback(URI.create("https://x.example/?redirect_uri=https%3A%2F%2Flocalhost%2Fany")));
        assertTrue(AuthHandoffPolicy.mentionsLocalCallback(URI.create("https://x.example/?redirect%5Furi=https%3A%2F%2Flocalhost%2F")));
        assertFalse(AuthHandoffPolicy.mentionsLocalCallback(URI.create("https://x.example/?redirect_uri=https%3A%2F%2Flocalhost%3A8443%2F")));

        assertEquals(AuthHandoffPolicy.AuthDecision.CALLBACK, AuthHandoffPolicy.forAuthWebView(LoginTest.CALLBACK, GATEWAY));
        assertEquals(AuthHandoffPolicy.AuthDecision.BLOCK, AuthHandoffPolicy.forAuthWebView("https://localhost/oauth/callback/", GATEWAY));
        assertEquals(AuthHandoffPolicy.AuthDecision.STAY, AuthHandoffPolicy.forAuthWebView(GATEWAY + "/auth/login", GATEWAY));
        assertEquals(AuthHandoffPolicy.AuthDecision.EXTERNAL, AuthHandoffPolicy.forAuthWebView(GATEWAY + "/terms", GATEWAY));
        assertEquals(AuthHandoffPolicy.AuthDecision.BLOCK, AuthHandoffPolicy.forAuthWebView("file:///etc/hosts", GATEWAY));
        for (String path : new String[] {"/auth/../x", "/auth/%2E%2E/x", "/auth//x", "/authx", "/auth/a b"}) {
            assertFalse(path, AuthHandoffPolicy.isAuthPagePath(path));
        }

        assertEquals(AuthHandoffPolicy.Reason.TIMEOUT, AuthHandoffPolicy.reasonForWebError(-8));
        assertEquals(AuthHandoffPolicy.Reason.OFFLINE, AuthHandoffPolicy.reasonForWebError(-6));
        assertEquals(AuthHandoffPolicy.Reason.CERTIFICATE, AuthHandoffPolicy.reasonForWebError(-11));
        assertEquals(AuthHandoffPolicy.Reason.SERVER, AuthHandoffPolicy.reasonForWebError(-1));
        assertEquals("1A2B-FF00", AuthHandoffPolicy.diagnosticCode(new byte[] {0x1A, 0x2B, (byte) 0xFF, 0x00, 0x7F}));
        assertTrue(AuthHandoffPolicy.isFailureStatus(404, false));
        assertFalse(AuthHandoffPolicy.isFailureStatus(404, true));
        assertTrue(AuthHandoffPolicy.isFailureStatus(503, true));

        assertTrue(AuthHandoffPolicy.allowsTrialLanMixedContent(true, true, "http://10.1.2.3"));
        assertFalse(AuthHandoffPolicy.allowsTrialLanMixedContent(true, true, "https://10.1.2.3"));
        assertFalse(AuthHandoffPolicy.allowsTrialLanMixedContent(true, true, "http://10.1.2.3/app"));
        assertFalse(AuthHandoffPolicy.allowsTrialLanMixedContent(true, true, "http://gateway.example.com"));
        assertFalse(AuthHandoffPolicy.allowsTrialLanMixedContent(false, true, "http://10.1.2.3"));
    }

    @Test
    public void authHandoffFlowStates() {
        List<Runnable> timers = new ArrayList<>();
        List<String> effects = new ArrayList<>();
        AuthHandoffFlow flow = new AuthHandoffFlow((task, delay) -> {
            timers.add(task);
            return () -> timers.remove(task);
        }, new AuthHandoffFlow.Effects() {
            public void startAttempt(int attempt) {
                effects.add("start " + attempt);
            }

            public void showAuth() {
                effects.add("auth");
            }

            public void showFailed(AuthHandoffPolicy.Reason reason) {
                effects.add("failed " + reason.code);
            }

            public void finish(AuthHandoffFlow.Result result) {
                effects.add(result.outcome + " " + result.reason);
            }

            public void goBack() {
                effects.add("back");
            }
        });

        flow.open();
        flow.retry();
        flow.onPageVisible(1);
        assertEquals(AuthHandoffFlow.State.AUTH, flow.state());
        assertTrue(timers.isEmpty());
        flow.onBack(true);
        flow.onLoadFailed(1, AuthHandoffPolicy.Reason.OFFLINE);
        flow.onLoadFailed(1, AuthHandoffPolicy.Reason.SERVER);
        flow.onCallback(1, "ignored while failed");
        flow.retry();
        flow.onCallback(1, "stale attempt");
        timers.get(0).run();
        flow.onBack(false);
        flow.open();
        flow.destroy();
        flow.open();
        assertEquals(Arrays.asList("start 1", "auth", "back", "failed offline", "start 2", "failed timeout",
                "failed timeout", "start 3"), effects);
        assertEquals(AuthHandoffFlow.State.DESTROYED, flow.state());
    }

    @Test
    public void startupWatchPolicyAndRestartBudget() {
        StartupWatchPolicy watch = new StartupWatchPolicy(0);
        assertEquals(30_000, watch.millisUntilDeadline(0));
        assertEquals(StartupWatchPolicy.Change.NONE, watch.onReport("business-first-frame", 10_000));
        watch.onReport("loading", 10_000);
        watch.onReport("loading", 20_000);
        assertFalse(watch.expire(39_999));
        assertTrue(watch.expire(40_000));
        assertFalse(watch.expire(90_000));
        assertEquals(StartupWatchPolicy.Change.HIDE_PROMPT, watch.onReport("error", 50_000));
        assertEquals(-1, watch.millisUntilDeadline(50_000));
        watch.onReport("loading", 60_000);
        assertEquals(30_000, watch.millisUntilDeadline(60_000));
        watch.onReport("ready", 61_000);
        watch.onReport("loading", 62_000);
        assertEquals(StartupWatchPolicy.State.FINISHED, watch.state());
        assertFalse(StartupWatchPolicy.isKnownName("done"));
        assertEquals("FFFF-FFFF", StartupWatchPolicy.diagnosticCode(new java.util.Random() {
            @Override
            public int nextInt() {
                return -1;
            }
        }));

        assertEquals(2, RestartBudget.carriedRestarts(2, 1_000, 61_000));
        assertEquals(0, RestartBudget.carriedRestarts(2, 1_000, 61_001));
        assertEquals(0, RestartBudget.carriedRestarts(2, 5_000, 1_000));
        RestartBudget budget = new RestartBudget(1);
        assertTrue(budget.mayRestart(0));
        budget.onReady(10_000);
        budget.onReady(50_000);
        assertEquals(2, budget.nextRestart(69_999));
        assertEquals(1, budget.nextRestart(70_000));
        assertFalse(new RestartBudget(2).mayRestart(0));
    }

    @Test
    public void webViewVersionDetectionAndMinimums() {
        WebViewVersionPolicy.Candidate current = new WebViewVersionPolicy.Candidate("com.huawei.webview", "14.0.0.1", true);
        WebViewVersionPolicy.Detection found = WebViewVersionPolicy.detect(35, current, null, () -> "Chrome/99.0");
        assertEquals("com.huawei.webview", found.packageName);
        assertEquals(WebViewVersionPolicy.Source.CURRENT_PROVIDER, found.source);

        WebViewVersionPolicy.Candidate disabled = new WebViewVersionPolicy.Candidate("com.android.chrome", "120", false);
        WebViewVersionPolicy.Detection legacy = WebViewVersionPolicy.detect(24, null,
                name -> name.equals("com.android.chrome") ? disabled
                        : new WebViewVersionPolicy.Candidate(name, "53.0.2785.124", true), null);
        assertEquals("com.android.webview", legacy.packageName);
        assertEquals(WebViewVersionPolicy.Source.LEGACY_PROVIDER, legacy.source);

        WebViewVersionPolicy.Detection agent = WebViewVersionPolicy.detect(35,
                new WebViewVersionPolicy.Candidate("com.google.android.webview", "dev", true), null,
                () -> "Mozilla/5.0 (Linux) Chrome/120.0.6099.230 Mobile Safari/537.36");
        assertNull(agent.packageName);
        assertEquals("120.0.6099.230", agent.versionName);
        assertEquals(WebViewVersionPolicy.Source.UNKNOWN, WebViewVersionPolicy.detect(35, null, null, () -> "none").source);

        assertEquals(99, WebViewVersionPolicy.majorVersion("beta-99"));
        assertEquals(-1, WebViewVersionPolicy.majorVersion("99999999999"));
        assertTrue(WebViewVersionPolicy.isSupported("com.huawei.webview", "14.0", 60, 10));
        assertFalse(WebViewVersionPolicy.isSupported("com.google.android.webview", "59.0", 60, 10));
        assertFalse(WebViewVersionPolicy.isSupported("com.google.android.webview", null, 60, 10));
    }
}
