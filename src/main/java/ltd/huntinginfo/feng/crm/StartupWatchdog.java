/*
 * Drives StartupWatchPolicy on the main looper. It keeps one delayed check posted for the policy's
 * deadline and reposts it after page starts and phase reports. When the check finds the deadline
 * passed, it shows the stalled screen with a fresh diagnostic code. After destroy, the destroyed
 * flag makes every entry point and any queued check do nothing.
 */
package ltd.huntinginfo.feng.crm;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.security.SecureRandom;

final class StartupWatchdog {
    private static final String LOG_TAG = "FengShell";

    private final StartupWatchPolicy policy;
    private final StartupStalledScreen screen;
    private final boolean debuggable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::check;
    private boolean destroyed;

    StartupWatchdog(StartupStalledScreen screen, boolean debuggable) {
        this.screen = screen;
        this.debuggable = debuggable;
        policy = new StartupWatchPolicy(now());
        log("startup watch: started");
        schedule();
    }

    void onPageStarted() {
        if (destroyed) {
            return;
        }
        policy.restart(now());
        screen.hide();
        log("startup watch: page load started");
        schedule();
    }

    void onReport(String phase) {
        if (destroyed) {
            return;
        }
        log("startup phase: " + phase);
        if (policy.onReport(phase, now()) == StartupWatchPolicy.Change.HIDE_PROMPT) {
            screen.hide();
        }
        schedule();
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacks(check);
        screen.hide();
    }

    private void schedule() {
        // The pending check is removed first so at most one is queued. millisUntilDeadline is -1
        // unless the policy is watching, so paused, finished or stalled states post nothing.
        handler.removeCallbacks(check);
        long delay = policy.millisUntilDeadline(now());
        if (delay >= 0) {
            handler.postDelayed(check, delay);
        }
    }

    private void check() {
        if (destroyed) {
            return;
        }
        // If the deadline has not passed or the policy is not watching, expire returns false and
        // schedule reposts or stays idle. After a stall nothing is reposted until a later report
        // or page start.
        if (policy.expire(now())) {
            // The code has the form XXXX-XXXX; for example, a random int of 0x1A2B3C4D gives
            // 1A2B-3C4D.
            String code = StartupWatchPolicy.diagnosticCode(new SecureRandom());
            log("startup stalled, diagnostic code " + code);
            screen.show(code);
            return;
        }
        schedule();
    }

    private void log(String message) {
        if (debuggable) {
            Log.i(LOG_TAG, message);
        }
    }

    /**
     * Uptime is the clock that Handler.postDelayed uses, so the policy's deadlines and the posted
     * delays agree.
     */
    private static long now() {
        return SystemClock.uptimeMillis();
    }
}
