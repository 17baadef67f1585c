package ltd.huntinginfo.feng.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageOnTheBridgeWithBothPlugins() {
        MainActivity activity = App.start().get();

        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", Shadows.shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("FengShell"));
        assertNotNull(activity.getBridge().getPlugin("FengNavigationGuard"));
    }

    @Test
    public void oldWebViewGetsTheGateWhoseRecheckAlertsAndBackExits() {
        App.webView("59.0.3071.125");
        MainActivity activity = App.launch().get();

        assertEquals("系统 WebView 版本过旧", text(activity, R.id.feng_webview_title));
        assertTrue(text(activity, R.id.feng_webview_body).contains("60"));
        assertTrue(text(activity, R.id.feng_webview_body).contains("59"));
        activity.findViewById(R.id.feng_webview_recheck).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.feng_webview_alert).getVisibility());
        assertTrue(text(activity, R.id.feng_webview_alert).contains("59"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
