package ltd.huntinginfo.feng.crm;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure rules for URLs that leave the app: handed to the system browser, or downloaded from. It
 * does no network I/O and calls no Android API.
 */
final class ExternalUrlPolicy {
    /** A dotted quad whose octets have no leading zeros, e.g. "192.168.1.20". */
    private static final Pattern IPV4 = Pattern.compile(
            "(0|[1-9]\\d{0,2})\\.(0|[1-9]\\d{0,2})\\.(0|[1-9]\\d{0,2})\\.(0|[1-9]\\d{0,2})");

    private ExternalUrlPolicy() {
    }

    /**
     * True only for an absolute https URL, or http when allowCleartext, with a host and without
     * user info.
     */
    static boolean isAllowed(String url, boolean allowCleartext) {
        URI uri = parse(url);
        if (uri == null || uri.getRawUserInfo() != null
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            return false;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return "https".equals(scheme) || (allowCleartext && "http".equals(scheme));
    }

    /** 展示给用户的地址：主机名，有端口时带端口，例如 https://m.example.com/app?x=1 显示 m.example.com。 */
    static String displayAddress(String url) {
        URI uri = parse(url);
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    /** 仅 10.0.0.0/8、172.16.0.0/12、192.168.0.0/16 内的 IPv4 字面量；主机名一律为 false。 */
    static boolean isPrivateIpv4(String host) {
        if (host == null) {
            return false;
        }
        Matcher matcher = IPV4.matcher(host);
        if (!matcher.matches()) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(matcher.group(i + 1));
            if (octets[i] > 255) {
                return false;
            }
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168);
    }

    private static URI parse(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(url);
            // Relative references and opaque URIs such as "mailto:x" or "javascript:x" have no
            // host to hand on.
            return uri.isAbsolute() && !uri.isOpaque() ? uri : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
