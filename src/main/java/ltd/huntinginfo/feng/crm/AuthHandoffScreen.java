/*
 * Shows a full-screen overlay with a WebView for an authorization handoff, and hides the activity
 * content beneath it from touch, back presses and accessibility. AuthHandoffFlow decides what
 * happens, and this class renders its decisions through ScreenEffects (start an attempt, show the
 * page, show a failure, go back, finish). Each WebView is tagged with the attempt id that created
 * it, and AuthClient reports page events back to the flow under that id. Events from a WebView
 * that is no longer the live one, or from an attempt the flow no longer accepts, are dropped.
 * WebViews that are replaced or finished are hidden and kept in a retired list until a later
 * main-loop turn destroys them; destroy() tears down everything at once.
 */
package ltd.huntinginfo.feng.crm;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.TextViewCompat;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Owns every View, WebView, resource, and accessibility field for the overlay. */
final class AuthHandoffScreen {
    /**
     * Receives the flow's result from finish, which calls it last, after the overlay is hidden,
     * the back callback is removed and the hidden content's accessibility is restored.
     */
    interface Listener {
        void onFinished(AuthHandoffFlow.Result result);
    }

    private final AppCompatActivity activity;
    private final String gatewayOrigin;
    private final boolean trial;
    private final boolean debuggable;
    private final Listener listener;
    private final AuthHandoffFlow flow;
    /**
     * Flow timers and deferred WebView destruction are all posted here, so the single
     * removeCallbacksAndMessages(null) in destroy() cancels both.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    /**
     * WebViews hidden but not yet destroyed. A view leaves this list through its posted task,
     * destroy() or onRenderProcessGone. Because List.remove returns true only for the first
     * caller, each view is destroyed once.
     */
    private final List<WebView> retired = new ArrayList<>();
    /**
     * Set by updateAddress, but applied to the heading only in showAuth; the loading and failed
     * states use the plain title instead.
     */
    private String authHeadingDescription;
    private String authorizeUrl;
    /**
     * Code from the most recent showFailed; while it is still null, the copy button does nothing.
     */
    private String diagnostic;
    private OnBackPressedCallback backCallback;
    private View hiddenContent;
    /**
     * Accessibility setting the hidden content had before show() replaced it, put back by
     * restoreHiddenContent.
     */
    private int hiddenContentImportance = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO;
    private View root;
    private View bar;
    private View heading;
    private TextView address;
    private TextView title;
    private View divider;
    private ImageButton close;
    private ProgressBar progress;
    private FrameLayout webHolder;
    private WebView webView;
    private View going;
    private ProgressBar spinner;
    private TextView goingText;
    private View failed;
    private View failedHero;
    private ImageView failedIcon;
    private TextView failedTitle;
    private TextView failedText;
    private TextView diagnosticText;
    private Button copy;
    private Button retry;
    private Button back;

    AuthHandoffScreen(
            AppCompatActivity activity,
            NativeBuildInfo buildInfo,
            boolean debuggable,
            Listener listener) {
        this.activity = activity;
        gatewayOrigin = buildInfo.gatewayOrigin;
        trial = buildInfo.isTrial();
        this.debuggable = debuggable;
        this.listener = listener;
        // The flow gets schedule as its timer and ScreenEffects as its output; its effects touch
        // views, so they must not run before open has called ensureViews.
        flow = new AuthHandoffFlow(this::schedule, new ScreenEffects());
    }

    boolean isShowing() {
        return flow.isShowing();
    }

    void open(String url, boolean dark, View hiddenContent) {
        // Once destroyed, the screen stays down: open returns before anything can be inflated
        // again.
        if (flow.state() == AuthHandoffFlow.State.DESTROYED) {
            return;
        }
        // The palette is applied on every open, so a changed dark flag takes effect on reopen. The
        // URL is stored before flow.open because startAttempt reads it.
        ensureViews();
        applyPalette(dark);
        authorizeUrl = url;
        // show runs only while the overlay is hidden, so reopening never adds a second back
        // callback or overwrites the saved accessibility setting.
        if (!flow.isShowing()) {
            show(hiddenContent);
        }
        flow.open();
    }

    void destroy() {
        flow.destroy();
        // flow.destroy comes first so no more effects arrive. Clearing the handler also drops the
        // posted destroy tasks, which is why retired views are destroyed directly here.
        handler.removeCallbacksAndMessages(null);
        destroyWebView();
        for (WebView retiredWebView : new ArrayList<>(retired)) {
            destroy(retiredWebView);
        }
        retired.clear();
        releaseBackKey();
        restoreHiddenContent();
    }

    /**
     * Returns a handle that removes exactly this Runnable, so cancelling one flow timer leaves
     * other posted tasks in place.
     */
    private AuthHandoffFlow.Cancellable schedule(Runnable task, long delay) {
        handler.postDelayed(task, delay);
        return () -> handler.removeCallbacks(task);
    }

    private void ensureViews() {
        // Views are inflated and wired only once; later opens reuse them.
        if (root != null) {
            return;
        }
        root = LayoutInflater.from(activity).inflate(R.layout.feng_auth_handoff, null, false);
        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A clickable root takes the touches, so taps on the overlay never reach the content
        // beneath it.
        root.setClickable(true);

        bar = root.findViewById(R.id.feng_auth_bar);
        heading = root.findViewById(R.id.feng_auth_heading);
        address = root.findViewById(R.id.feng_auth_address);
        title = root.findViewById(R.id.feng_auth_title);
        divider = root.findViewById(R.id.feng_auth_divider);
        close = root.findViewById(R.id.feng_auth_close);
        progress = root.findViewById(R.id.feng_auth_progress);
        webHolder = root.findViewById(R.id.feng_auth_web_holder);
        going = root.findViewById(R.id.feng_auth_going);
        spinner = root.findViewById(R.id.feng_auth_spinner);
        goingText = root.findViewById(R.id.feng_auth_going_text);
        failed = root.findViewById(R.id.feng_auth_failed);
        failedHero = root.findViewById(R.id.feng_auth_failed_hero);
        failedIcon = root.findViewById(R.id.feng_auth_failed_icon);
        failedTitle = root.findViewById(R.id.feng_auth_failed_title);
        failedText = root.findViewById(R.id.feng_auth_failed_text);
        diagnosticText = root.findViewById(R.id.feng_auth_diagnostic);
        copy = root.findViewById(R.id.feng_auth_copy);
        retry = root.findViewById(R.id.feng_auth_retry);
        back = root.findViewById(R.id.feng_auth_back);

        close.setOnClickListener(v -> flow.onClose());
        back.setOnClickListener(v -> flow.onClose());
        retry.setOnClickListener(v -> flow.retry());
        copy.setOnClickListener(v -> copyDiagnostic());

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // The bottom padding is the larger of the navigation bar and the keyboard; for
            // example, bars.bottom 48 and ime bottom 300 give 300, so the WebView stays above the
            // keyboard. Returning CONSUMED keeps the children from applying the same insets again.
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        updateAddress();
    }

    private void updateAddress() {
        String host = AuthHandoffPolicy.displayHost(gatewayOrigin);
        boolean secure = AuthHandoffPolicy.isSecureOrigin(gatewayOrigin);
        // When no host can be shown, the address is empty, which later makes showAuth keep it
        // hidden, and the heading falls back to the plain title.
        if (host == null) {
            address.setText("");
            authHeadingDescription = activity.getString(R.string.feng_auth_title);
            return;
        }
        // The trial format is used whenever trial is set, even for a secure origin, but the lock
        // icon follows only secure.
        address.setText(trial
                ? activity.getString(R.string.feng_auth_address_trial, host)
                : host);
        address.setCompoundDrawablesRelativeWithIntrinsicBounds(
                secure ? R.drawable.feng_ic_lock : 0, 0, 0, 0);
        // For the heading, secure takes precedence over trial, and a non-secure, non-trial origin
        // gets the plain text.
        int headingDescription = secure
                ? R.string.feng_auth_heading_secure
                : trial ? R.string.feng_auth_heading_trial : R.string.feng_auth_heading_plain;
        authHeadingDescription = activity.getString(headingDescription, host);
    }

    private void show(View content) {
        root.setVisibility(View.VISIBLE);
        // bringToFront raises the overlay above the activity's other views, and requestApplyInsets
        // makes the inset padding apply now that it is visible.
        root.bringToFront();
        ViewCompat.requestApplyInsets(root);
        hiddenContent = content;
        if (content != null) {
            // The current setting is saved before the whole subtree is hidden from accessibility
            // services.
            hiddenContentImportance = content.getImportantForAccessibility();
            content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Only whether the WebView can go back is passed on; the flow picks between goBack
                // and closing.
                flow.onBack(webView != null && webView.canGoBack());
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(activity, backCallback);
        // Posted so that the focus event is sent after the overlay has been laid out.
        close.post(() -> close.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED));
    }

    /**
     * Safe to call more than once; both destroy() and finish reach it.
     */
    private void releaseBackKey() {
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
    }

    private void restoreHiddenContent() {
        if (hiddenContent != null) {
            hiddenContent.setImportantForAccessibility(hiddenContentImportance);
            hiddenContent = null;
        }
    }

    /**
     * The new WebView stays invisible behind this loading state until showAuth reveals it.
     */
    private void renderGoing() {
        heading.setContentDescription(activity.getString(R.string.feng_auth_title));
        address.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        going.setVisibility(View.VISIBLE);
        failed.setVisibility(View.GONE);
    }

    /**
     * Any reason other than the three listed shows the server text.
     */
    private static int reasonText(AuthHandoffPolicy.Reason reason) {
        switch (reason) {
            case OFFLINE:
                return R.string.feng_auth_reason_offline;
            case TIMEOUT:
                return R.string.feng_auth_reason_timeout;
            case CERTIFICATE:
                return R.string.feng_auth_reason_certificate;
            default:
                return R.string.feng_auth_reason_server;
        }
    }

    private void copyDiagnostic() {
        if (diagnostic == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText(
                activity.getString(R.string.feng_auth_diagnostic_label),
                diagnostic));
        Toast.makeText(activity, R.string.feng_auth_copied, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView(int attemptId) {
        // Each attempt gets a fresh WebView. JavaScript and DOM storage are on; file and content
        // access, mixed content, extra windows, geolocation and third-party cookies are off.
        // Downloads are ignored, and the view starts invisible so the loading state covers it
        // until showAuth.
        WebView view = new WebView(activity);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setGeolocationEnabled(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, false);
        // Binding the attempt id into the client lets each callback report which attempt it came
        // from.
        view.setWebViewClient(new AuthClient(attemptId));
        view.setWebChromeClient(new AuthChrome());
        view.setDownloadListener((url, agent, disposition, mime, length) -> {});
        view.setVisibility(View.INVISIBLE);
        webHolder.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    private void destroyWebView() {
        // The field is cleared before destroying, so callbacks during teardown see view != webView
        // and are ignored.
        WebView view = webView;
        webView = null;
        destroy(view);
    }

    private void destroyWebViewLater() {
        final WebView view = webView;
        webView = null;
        if (view == null) {
            return;
        }
        // Hide now; destroy on a later main-loop turn, after the current callback returns.
        view.stopLoading();
        view.setVisibility(View.GONE);
        // The view is listed so that destroy() can still reach it if teardown comes before the
        // posted task; the remove check in that task prevents a second destroy.
        retired.add(view);
        handler.post(() -> {
            if (retired.remove(view)) {
                destroy(view);
            }
        });
    }

    private void destroy(WebView view) {
        if (view == null) {
            return;
        }
        // The view is detached and given inert clients before destroy, so late events never reach
        // AuthClient or AuthChrome.
        webHolder.removeView(view);
        view.stopLoading();
        view.setWebViewClient(new WebViewClient());
        view.setWebChromeClient(null);
        view.destroy();
    }

    /**
     * Returns true to cancel the WebView's own navigation. STAY lets the page load. A CALLBACK is
     * reported to the flow only from the main frame, and from a subframe it is simply blocked. An
     * EXTERNAL link opens in the browser only for a main-frame navigation with a user gesture, and
     * is blocked otherwise. Any other decision is blocked.
     */
    private boolean route(int attemptId, String url, boolean mainFrame, boolean gesture) {
        AuthHandoffPolicy.AuthDecision decision =
                AuthHandoffPolicy.forAuthWebView(url, gatewayOrigin);
        switch (decision) {
            case STAY:
                return false;
            case CALLBACK:
                if (mainFrame) {
                    flow.onCallback(attemptId, url);
                }
                return true;
            case EXTERNAL:
                if (mainFrame && gesture) {
                    NavigationGuardPlugin.openInBrowser(activity, url, debuggable);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * An empty 204 reply, so app-origin requests never go to the network.
     */
    private static WebResourceResponse emptyResponse() {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                204,
                "No Content",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0]));
    }

    private void applyPalette(boolean dark) {
        float density = activity.getResources().getDisplayMetrics().density;
        // The dark palette reuses the shared launch, text and control colors, and the light
        // palette uses the feng_auth_light set; the primary button colors are the same in both.
        int page = color(dark ? R.color.feng_launch_background : R.color.feng_auth_light_page);
        int surface = color(dark ? R.color.feng_button_default : R.color.feng_auth_light_surface);
        int strong = color(dark ? R.color.feng_text_strong : R.color.feng_auth_light_text_strong);
        int body = color(dark ? R.color.feng_text_body : R.color.feng_auth_light_text_body);
        int hint = color(dark ? R.color.feng_text_hint : R.color.feng_auth_light_text_hint);
        int link = color(dark ? R.color.feng_link : R.color.feng_auth_light_link);
        int danger = color(dark ? R.color.feng_state_danger : R.color.feng_auth_light_danger);
        int dangerBg = color(dark ? R.color.feng_auth_dark_danger_bg : R.color.feng_auth_light_danger_bg);
        int hairline = color(dark ? R.color.feng_auth_dark_divider : R.color.feng_auth_light_divider);
        int border = color(dark ? R.color.feng_control_border : R.color.feng_auth_light_control_border);
        int ripple = color(dark ? R.color.feng_ripple : R.color.feng_auth_light_ripple);
        int primary = color(R.color.feng_button_primary);
        int primaryText = color(R.color.feng_button_primary_text);

        root.setBackgroundColor(page);
        bar.setBackgroundColor(surface);
        divider.setBackgroundColor(hairline);
        title.setTextColor(strong);
        address.setTextColor(hint);
        TextViewCompat.setCompoundDrawableTintList(address, ColorStateList.valueOf(hint));
        close.setImageTintList(ColorStateList.valueOf(body));
        progress.setIndeterminateTintList(ColorStateList.valueOf(link));
        spinner.setIndeterminateTintList(ColorStateList.valueOf(link));
        goingText.setTextColor(body);

        GradientDrawable hero = new GradientDrawable();
        hero.setShape(GradientDrawable.OVAL);
        hero.setColor(dangerBg);
        failedHero.setBackground(hero);
        failedIcon.setImageTintList(ColorStateList.valueOf(danger));
        failedTitle.setTextColor(strong);
        failedText.setTextColor(hint);
        diagnosticText.setTextColor(hint);
        copy.setTextColor(link);
        copy.setBackground(button(Color.TRANSPARENT, Color.TRANSPARENT, ripple, density));
        retry.setTextColor(primaryText);
        retry.setBackground(button(primary, Color.TRANSPARENT, ripple, density));
        back.setTextColor(body);
        back.setBackground(button(surface, border, ripple, density));
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    /**
     * Corner radius is 8dp. For example, at density 2.75 the radius is 22px and the stroke is
     * max(1, round(2.75)) = 3px. With no fill and no stroke, the ripple has no content layer and
     * only shows on press, clipped by the white mask.
     */
    private static Drawable button(int fill, int stroke, int ripple, float density) {
        float radius = 8f * density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(radius);
        background.setColor(fill);
        if (stroke != Color.TRANSPARENT) {
            background.setStroke(Math.max(1, Math.round(density)), stroke);
        }
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(radius);
        mask.setColor(Color.WHITE);
        return new RippleDrawable(ColorStateList.valueOf(ripple),
                fill == Color.TRANSPARENT && stroke == Color.TRANSPARENT ? null : background,
                mask);
    }

    private final class ScreenEffects implements AuthHandoffFlow.Effects {
        @Override
        public void startAttempt(int attemptId) {
            // The previous attempt's WebView is destroyed at once, before the new one is created
            // under the new id.
            destroyWebView();
            renderGoing();
            webView = createWebView(attemptId);
            webView.loadUrl(authorizeUrl);
        }

        @Override
        public void showAuth() {
            heading.setContentDescription(authHeadingDescription);
            // The address is shown only if updateAddress gave it text.
            address.setVisibility(address.getText().length() > 0 ? View.VISIBLE : View.GONE);
            progress.setVisibility(View.GONE);
            going.setVisibility(View.GONE);
            failed.setVisibility(View.GONE);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void showFailed(AuthHandoffPolicy.Reason reason) {
            // Destruction is deferred, since a failure can be reported from inside the failing
            // WebView's own callback.
            destroyWebViewLater();
            byte[] bytes = new byte[4];
            // Four fresh random bytes per failure give each failure its own code to copy.
            random.nextBytes(bytes);
            diagnostic = AuthHandoffPolicy.diagnosticCode(bytes);
            heading.setContentDescription(activity.getString(R.string.feng_auth_title));
            address.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            going.setVisibility(View.GONE);
            failed.setVisibility(View.VISIBLE);
            failedText.setText(reasonText(reason));
            diagnosticText.setText(activity.getString(R.string.feng_auth_diagnostic, diagnostic));
            // Posted so that the failure title is announced after it becomes visible.
            failedTitle.post(() -> failedTitle.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        }

        @Override
        public void goBack() {
            if (webView != null) {
                webView.goBack();
            }
        }

        @Override
        public void finish(AuthHandoffFlow.Result result) {
            root.setVisibility(View.GONE);
            releaseBackKey();
            restoreHiddenContent();
            // Deferred for the same reason as in showFailed, because a callback URL can finish the
            // flow from within onPageStarted.
            destroyWebViewLater();
            listener.onFinished(result);
        }
    }

    private final class AuthClient extends WebViewClient {
        private final int attemptId;

        AuthClient(int attemptId) {
            this.attemptId = attemptId;
        }

        /**
         * Both checks must pass: the view is still the live one, and the flow still accepts this
         * attempt.
         */
        private boolean current(WebView view) {
            return view == webView && flow.accepts(attemptId);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Navigations in a view that is no longer live are all cancelled.
            if (view != webView) {
                return true;
            }
            return route(attemptId,
                    request.getUrl().toString(),
                    request.isForMainFrame(),
                    request.hasGesture());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // WebView calls this off the main thread. A null return lets the request load
            // normally, and every app-origin request gets the empty 204 instead. There is no
            // current() check here, but the attempt id goes with the callback.
            String url = request.getUrl().toString();
            if (!AuthHandoffPolicy.targetsAppOrigin(url)) {
                return null;
            }
            if (request.isForMainFrame() && AuthHandoffPolicy.forAuthWebView(url, gatewayOrigin)
                    == AuthHandoffPolicy.AuthDecision.CALLBACK) {
                // Hand the callback over to the main thread.
                handler.post(() -> flow.onCallback(attemptId, url));
            }
            return emptyResponse();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Stops a callback URL that reaches page start without having been routed, and reports
            // it to the flow.
            if (current(view) && AuthHandoffPolicy.forAuthWebView(url, gatewayOrigin)
                    == AuthHandoffPolicy.AuthDecision.CALLBACK) {
                view.stopLoading();
                flow.onCallback(attemptId, url);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Only pages that route to STAY count as the auth page becoming visible.
            if (current(view) && AuthHandoffPolicy.forAuthWebView(url, gatewayOrigin)
                    == AuthHandoffPolicy.AuthDecision.STAY) {
                flow.onPageVisible(attemptId);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors in subframes and subresources are ignored, so they never fail the attempt.
            if (!current(view) || !request.isForMainFrame()) {
                return;
            }
            if (AuthHandoffPolicy.targetsAppOrigin(request.getUrl().toString())) {
                // App-origin requests are answered by shouldInterceptRequest.
                return;
            }
            flow.onLoadFailed(attemptId, AuthHandoffPolicy.reasonForWebError(error.getErrorCode()));
        }

        @Override
        public void onReceivedHttpError(
                WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (current(view) && request.isForMainFrame()
                    && AuthHandoffPolicy.isFailureStatus(response.getStatusCode(), flow.isPageShown())) {
                flow.onLoadFailed(attemptId, AuthHandoffPolicy.Reason.SERVER);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled for every certificate error, even in a stale view; only the
            // live attempt reports the failure.
            handler.cancel();
            if (current(view)) {
                flow.onLoadFailed(attemptId, AuthHandoffPolicy.Reason.CERTIFICATE);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // current compares against webView, so it must be read before the field is cleared.
            boolean current = current(view);
            if (view == webView) {
                webView = null;
            }
            // Removing the view here makes its pending retired task find nothing, so it is not
            // destroyed twice.
            retired.remove(view);
            webHolder.removeView(view);
            view.destroy();
            if (current) {
                flow.onLoadFailed(attemptId, AuthHandoffPolicy.Reason.SERVER);
            }
            // Returning true tells WebView the crash was handled, so the app keeps running.
            return true;
        }
    }

    private static final class AuthChrome extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every page request for device permissions is denied.
            request.deny();
        }
    }
}
