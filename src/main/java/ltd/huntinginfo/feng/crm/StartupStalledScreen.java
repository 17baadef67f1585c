/*
 * Shows a full-screen overlay on top of the activity's content when startup stalls. The overlay
 * carries a diagnostic code, an exit button, and either a retry button or, once restarts are no
 * longer allowed, a link to the mobile web address if one is allowed. The watchdog calls show and
 * hide. show asks the restart budget whether to offer retry, and showGaveUp forces the form
 * without retry. The view and back-callback fields are set together when the overlay is added and
 * cleared together in hide. A non-null view is what marks the overlay as present.
 */
package ltd.huntinginfo.feng.crm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

final class StartupStalledScreen {
    private final AppCompatActivity activity;
    private final RestartBudget budget;
    /**
     * Set when the overlay is added and cleared by hide; it is the showing flag that show checks
     * before adding a page.
     */
    private View view;
    private OnBackPressedCallback backCallback;

    StartupStalledScreen(AppCompatActivity activity, RestartBudget budget) {
        this.activity = activity;
        this.budget = budget;
    }

    boolean isShowing() {
        return view != null;
    }

    void show(String diagnosticCode) {
        // Retry is offered only if the budget allows a restart at the current elapsed-realtime
        // instant.
        show(diagnosticCode, budget.mayRestart(now()));
    }

    void showGaveUp(String diagnosticCode) {
        show(diagnosticCode, false);
    }

    void hide() {
        if (view == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        view = null;
        // Removing the callback here lets back presses reach the activity's normal handling again.
        if (backCallback != null) {
            backCallback.remove();
            backCallback = null;
        }
    }

    private void show(String diagnosticCode, boolean canRetry) {
        // Ignored while an overlay is already present or the activity is finishing, so repeated
        // stall reports add only one page.
        if (view != null || activity.isFinishing()) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        // Inflated with attachToRoot false and added below with explicit MATCH_PARENT params so it
        // covers the whole content area.
        View page = LayoutInflater.from(activity).inflate(R.layout.feng_startup_stalled, content, false);
        TextView title = page.findViewById(R.id.feng_startup_title);
        TextView body = page.findViewById(R.id.feng_startup_body);
        ((TextView) page.findViewById(R.id.feng_startup_diagnostic)).setText(
                activity.getString(R.string.feng_startup_diagnostic, diagnosticCode));
        Button retry = page.findViewById(R.id.feng_startup_retry);

        if (canRetry) {
            // The body quotes the watch deadline in whole seconds: 30_000 ms / 1_000 gives 30.
            body.setText(activity.getString(R.string.feng_startup_body, StartupWatchPolicy.DEADLINE_MS / 1_000));
            retry.setOnClickListener(v -> {
                // If the restart is refused, the overlay must be hidden first, because show
                // returns early while a view is present. The page is then rebuilt in its gave-up
                // form with the same code.
                if (!AppRestart.restart(activity, budget.nextRestart(now()))) {
                    hide();
                    showGaveUp(diagnosticCode);
                }
            });
        } else {
            // No restarts left: hide retry and offer the mobile web address instead.
            title.setText(R.string.feng_startup_gave_up_title);
            body.setText(R.string.feng_startup_gave_up_body);
            retry.setVisibility(View.GONE);
            bindMobileWeb(page);
        }
        page.findViewById(R.id.feng_startup_exit).setOnClickListener(v -> AppRestart.exit(activity));

        content.addView(page, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view = page;
        // While the overlay is up, back exits the app instead of revealing the stalled page. The
        // callback is bound to the activity's lifecycle and removed in hide.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AppRestart.exit(activity);
            }
        };
        activity.getOnBackPressedDispatcher().addCallback(activity, backCallback);
        // Posted so the focus event is sent after the new page is attached, letting screen readers
        // start at the title.
        title.post(() -> title.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED));
    }

    private void bindMobileWeb(View page) {
        Button open = page.findViewById(R.id.feng_startup_open_mobile_web);
        TextView address = page.findViewById(R.id.feng_startup_mobile_web_address);
        NativeBuildInfo info = NativeBuildInfo.read(activity);
        String target = info.mobileWebUrl;
        // With no address, or one the policy rejects, the button and address are left as the
        // layout declares them.
        if (target == null
                || !ExternalUrlPolicy.isAllowed(target, FengShellPlugin.isDebuggable(activity))) {
            return;
        }
        String displayed = ExternalUrlPolicy.displayAddress(target);
        address.setText(activity.getString(info.isTrial()
                ? R.string.feng_webview_mobile_web_address_trial
                : R.string.feng_webview_mobile_web_address, displayed));
        address.setVisibility(View.VISIBLE);
        open.setContentDescription(activity.getString(
                R.string.feng_webview_open_mobile_web_description, displayed));
        open.setOnClickListener(v -> openMobileWeb(page, target));
        open.setVisibility(View.VISIBLE);
    }

    private void openMobileWeb(View page, String target) {
        TextView inlineError = page.findViewById(R.id.feng_startup_inline_error);
        // The earlier error is hidden before each attempt, so the message only ever reflects the
        // latest one.
        inlineError.setVisibility(View.GONE);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK opens the browser in its own task. If no activity handles the link or the
        // launch is denied, an inline message is shown instead.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            inlineError.setText(R.string.feng_webview_no_browser);
            inlineError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Elapsed realtime keeps counting through deep sleep, so times passed to the restart budget
     * include it.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
