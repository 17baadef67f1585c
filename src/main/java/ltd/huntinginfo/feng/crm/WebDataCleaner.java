/*
 * Clears WebView cookies, web storage, cache and form data. An optional callback reports
 * completion once cookie removal has finished.
 */
package ltd.huntinginfo.feng.crm;

import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

final class WebDataCleaner {
    private static final AtomicBoolean COLD_START_CLEARED = new AtomicBoolean(false);

    private WebDataCleaner() {
    }

    static void clearCookiesOncePerProcess() {
        // compareAndSet lets only the first caller in the process clear, even if several threads
        // race.
        if (COLD_START_CLEARED.compareAndSet(false, true)) {
            clearCookies(null);
        }
    }

    static void clearCookies(Runnable onComplete) {
        CookieManager manager;
        try {
            manager = CookieManager.getInstance();
        } catch (RuntimeException ignored) {
            // If the cookie manager cannot be obtained, onComplete still runs, so callers are not
            // left waiting.
            run(onComplete);
            return;
        }
        // Removal is asynchronous, and flush persists the emptied store before the callback runs.
        manager.removeAllCookies(removed -> {
            manager.flush();
            run(onComplete);
        });
    }

    static void clearAll(WebView webView, Runnable onComplete) {
        try {
            WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException ignored) {
        }
        if (webView != null) {
            webView.clearCache(true);
            webView.clearFormData();
        }
        // Cookies go last, so onComplete fires only after their asynchronous removal.
        clearCookies(onComplete);
    }

    private static void run(Runnable onComplete) {
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
