/*
 * Decides by URL scheme whether a navigation is blocked. A null or empty scheme is blocked, and so
 * is any scheme outside a fixed set of six, compared case-insensitively.
 */
package ltd.huntinginfo.feng.crm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class NavigationPolicy {

    private static final Set<String> DEFAULT_HANDLED_SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "https",
                    "http",
                    "mailto",
                    "tel",
                    "data",
                    "blob"
            )));

    private NavigationPolicy() {
    }

    static boolean shouldBlock(String scheme) {
        if (scheme == null || scheme.isEmpty()) {
            return true;
        }
        // Lowercasing with Locale.ROOT makes "HTTPS" match regardless of the device locale.
        return !DEFAULT_HANDLED_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT));
    }
}
