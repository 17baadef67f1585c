package ltd.huntinginfo.feng.crm;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command, not part of the suite: launches MainActivity from the launcher
 * intent under Robolectric and prints the views it shows. -Dwebview=VERSION sets the device's
 * WebView version ("" for none, which shows the WebView gate).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void show() {
        String version = System.getProperty("webview", "120.0.6099.230");
        App.webView(version.isEmpty() ? null : version);
        MainActivity activity = App.launch().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof WebView) {
            line += " showing " + Shadows.shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
