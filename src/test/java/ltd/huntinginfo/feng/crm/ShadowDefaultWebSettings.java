package ltd.huntinginfo.feng.crm;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in: Robolectric's WebView settings start with mixed content always allowed, where a
 * real WebView never allows it until the app says so. This shadow starts them the real way.
 */
@Implements(WebView.class)
public class ShadowDefaultWebSettings extends ShadowWebView {
    private final RoboWebSettings settings = new RoboWebSettings();

    public ShadowDefaultWebSettings() {
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    @Implementation
    @Override
    protected WebSettings getSettings() {
        return settings;
    }
}
