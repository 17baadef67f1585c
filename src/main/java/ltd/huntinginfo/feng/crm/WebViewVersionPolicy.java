/*
 * Decides which WebView version is in use and whether it meets a minimum, working only on values
 * passed in. detect picks a provider candidate by API level and keeps it if its version has a
 * readable major number. Otherwise it falls back to the Chrome version in the user agent, then to
 * the package alone, then to nothing. majorVersion is the shared parser: isSupported,
 * chromeVersionFromUserAgent and the inspector's Info all rely on the number it returns.
 */
package ltd.huntinginfo.feng.crm;

import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WebViewVersionPolicy {
    static final int SDK_CURRENT_PROVIDER_API = 26;
    static final String HUAWEI_WEBVIEW_PACKAGE = "com.huawei.webview";

    /**
     * Provider packages probed in order on API levels below
     * {@link #SDK_CURRENT_PROVIDER_API}.
     */
    static final String[] LEGACY_PROVIDERS = {
            "com.android.chrome",
            "com.android.webview",
            "com.amazon.webview.chromium",
            WebViewInspector.DEFAULT_WEBVIEW_PACKAGE
    };

    /**
     * Matches the first run of digits anywhere in a version name.
     */
    private static final Pattern MAJOR_VERSION = Pattern.compile("(\\d+)");
    /**
     * Captures the dotted number after Chrome/; for example, "Chrome/120.0.6099.230 Mobile" gives
     * 120.0.6099.230.
     */
    private static final Pattern USER_AGENT_CHROME = Pattern.compile("Chrome/(\\d+(?:\\.\\d+)*)");

    enum Source {
        CURRENT_PROVIDER,
        LEGACY_PROVIDER,
        USER_AGENT,
        UNKNOWN
    }

    static final class Candidate {
        final String packageName;
        final String versionName;
        final boolean enabled;

        Candidate(String packageName, String versionName, boolean enabled) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.enabled = enabled;
        }
    }

    static final class Detection {
        final String packageName;
        final String versionName;
        final Source source;

        Detection(String packageName, String versionName, Source source) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.source = source;
        }
    }

    private WebViewVersionPolicy() {
    }

    static Detection detect(
            int sdkInt,
            Candidate currentProvider,
            Function<String, Candidate> packageLookup,
            Supplier<String> userAgentProbe
    ) {
        Candidate candidate = null;
        Source source = Source.UNKNOWN;

        // From API 26 only the current provider is consulted, and packageLookup is ignored. On
        // older levels, the first usable entry of LEGACY_PROVIDERS wins.
        if (sdkInt >= SDK_CURRENT_PROVIDER_API) {
            if (usable(currentProvider)) {
                candidate = currentProvider;
                source = Source.CURRENT_PROVIDER;
            }
        } else if (packageLookup != null) {
            for (String packageName : LEGACY_PROVIDERS) {
                Candidate legacy = packageLookup.apply(packageName);
                if (usable(legacy)) {
                    candidate = legacy;
                    source = Source.LEGACY_PROVIDER;
                    break;
                }
            }
        }

        // A candidate whose version has no readable major is held back, because the user agent may
        // still give a number.
        if (candidate != null && majorVersion(candidate.versionName) >= 0) {
            return new Detection(candidate.packageName, candidate.versionName, source);
        }

        String userAgent = userAgentProbe == null ? null : userAgentProbe.get();
        String chromeVersion = chromeVersionFromUserAgent(userAgent);
        if (chromeVersion != null) {
            // The user-agent result has no package name, even when a candidate package was found.
            return new Detection(null, chromeVersion, Source.USER_AGENT);
        }

        if (candidate != null) {
            // No readable version anywhere; report the provider package alone.
            return new Detection(candidate.packageName, null, source);
        }

        return new Detection(null, null, Source.UNKNOWN);
    }

    static String chromeVersionFromUserAgent(String userAgent) {
        if (userAgent == null) {
            return null;
        }
        Matcher matcher = USER_AGENT_CHROME.matcher(userAgent);
        if (!matcher.find()) {
            return null;
        }
        String version = matcher.group(1);
        return majorVersion(version) >= 0 ? version : null;
    }

    /**
     * Returns -1 for null, for text without digits, or for a digit run too large for int. For
     * example, "120.0.6099" gives 120 and "beta-99" gives 99.
     */
    static int majorVersion(String versionName) {
        if (versionName == null) {
            return -1;
        }
        Matcher matcher = MAJOR_VERSION.matcher(versionName);
        if (!matcher.find()) {
            return -1;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    static boolean isSupported(
            String packageName,
            String versionName,
            int minVersion,
            int minHuaweiVersion
    ) {
        int major = majorVersion(versionName);
        // An unreadable version is never supported, whatever the minimum.
        if (major < 0) {
            return false;
        }
        return major >= requiredVersion(packageName, minVersion, minHuaweiVersion);
    }

    static int requiredVersion(String packageName, int minVersion, int minHuaweiVersion) {
        // Only an exact match on the Huawei package uses minHuaweiVersion; a null package uses
        // minVersion.
        return HUAWEI_WEBVIEW_PACKAGE.equals(packageName) ? minHuaweiVersion : minVersion;
    }

    private static boolean usable(Candidate candidate) {
        // Null, disabled and unnamed candidates are skipped, both in the legacy loop and for the
        // current provider.
        return candidate != null && candidate.enabled && candidate.packageName != null;
    }
}
