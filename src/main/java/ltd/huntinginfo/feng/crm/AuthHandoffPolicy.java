package ltd.huntinginfo.feng.crm;

import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure URL classification for the login handoff. It does no network I/O.
 */
final class AuthHandoffPolicy {
    enum MainDecision { DEFAULT, BLOCK, OPEN_AUTH, END_SESSION, EXTERNAL }
    enum AuthDecision { STAY, CALLBACK, EXTERNAL, BLOCK }
    /**
     * The code string is what a failed Result carries as its reason.
     */
    enum Reason {
        OFFLINE("offline"), TIMEOUT("timeout"), SERVER("server"), CERTIFICATE("certificate");
        final String code;
        Reason(String code) { this.code = code; }
    }

    /**
     * The app origin is https on this host with effective port 443.
     */
    private static final String APP_HOST = "localhost";
    static final String CALLBACK_URL = "https://localhost/oauth/callback";
    static final String AUTHORIZE_PATH = "/auth/oauth2/authorize";
    static final String SSO_LOGOUT_PATH = "/auth/oauth2/logout";
    private static final String CALLBACK_PATH = "/oauth/callback";
    private static final String AUTH_PATH_PREFIX = "/auth/";
    /**
     * Anchored scheme syntax followed by a colon, e.g. "javascript:x" gives "javascript" and
     * "//host/x" gives no scheme.
     */
    private static final Pattern SCHEME = Pattern.compile("^([A-Za-z][A-Za-z0-9+.-]*):");
    /**
     * Base64url alphabet without padding; '=' and the empty string do not match.
     */
    private static final Pattern BASE64URL = Pattern.compile("[A-Za-z0-9_-]+");
    // Characters allowed in a raw absolute path.
    private static final Pattern SAFE_RAW_PATH = Pattern.compile("[A-Za-z0-9._~!$&'()*+,;=:@%/-]*");
    /**
     * URI.getHost returns IPv6 literals in brackets, so both forms are listed.
     */
    private static final Set<String> LOOPBACK_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "localhost", "127.0.0.1", "[::1]", "::1")));
    /**
     * A repeated occurrence of any of these keys makes singleParams return null.
     */
    private static final Set<String> AUTHORIZE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "response_type", "client_id", "redirect_uri", "state",
            "code_challenge", "code_challenge_method")));
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private AuthHandoffPolicy() {}

    /**
     * @param targetUrl the navigation target
     * @param currentPageUrl the origin the target is compared against
     */
    static MainDecision forMainWebView(String targetUrl, String currentPageUrl) {
        // Schemes NavigationPolicy.shouldBlock rejects are blocked first; anything else that is
        // not http or https, including no scheme at all, returns DEFAULT.
        String scheme = schemeOf(targetUrl);
        if (NavigationPolicy.shouldBlock(scheme)) return MainDecision.BLOCK;
        if (!isHttp(scheme)) return MainDecision.DEFAULT;

        URI target = parse(targetUrl);
        if (target == null || target.getHost() == null || target.getHost().isEmpty()
                || target.getRawUserInfo() != null) {
            return MainDecision.BLOCK;
        }
        // The app origin is checked before any auth/callback heuristic.
        if (isAppOrigin(target)) return MainDecision.DEFAULT;

        Origin currentOrigin = Origin.parse(currentPageUrl);
        boolean authPage = currentOrigin != null && currentOrigin.matches(target);
        // On the current origin, the authorize path opens the auth window only if the request
        // passes all checks, and the logout path ends the session whatever its query.
        if (authPage) {
            String path = target.getRawPath();
            if (AUTHORIZE_PATH.equals(path)) {
                return isAcceptableAuthorizeRequest(target)
                        ? MainDecision.OPEN_AUTH
                        : MainDecision.BLOCK;
            }
            if (SSO_LOGOUT_PATH.equals(path)) return MainDecision.END_SESSION;
        }
        // Outside the authorize handoff, no main-frame navigation may carry the local callback.
        if (mentionsLocalCallback(target)) return MainDecision.BLOCK;
        // Any other same-origin URL is handed off externally.
        if (authPage) return MainDecision.EXTERNAL;
        if (LOOPBACK_HOSTS.contains(target.getHost().toLowerCase(Locale.ROOT))
                || ExternalUrlPolicy.isPrivateIpv4(target.getHost())) {
            return MainDecision.EXTERNAL;
        }
        return MainDecision.DEFAULT;
    }

    /**
     * Auth pages on the current origin stay in the auth WebView; the app-origin callback path
     * completes the flow.
     */
    static AuthDecision forAuthWebView(String targetUrl, String currentUrl) {
        String scheme = schemeOf(targetUrl);
        // Stricter than the main view: any non-http(s) or scheme-less target is blocked.
        if (scheme == null || !isHttp(scheme)) return AuthDecision.BLOCK;
        URI target = parse(targetUrl);
        if (target == null || target.getHost() == null || target.getHost().isEmpty()
                || target.getRawUserInfo() != null) {
            return AuthDecision.BLOCK;
        }
        if (isAppOrigin(target)) {
            return CALLBACK_PATH.equals(target.getRawPath()) ? AuthDecision.CALLBACK : AuthDecision.BLOCK;
        }

        Origin currentOrigin = Origin.parse(currentUrl);
        // Same-origin targets stay only for an acceptable authorize request or a clean path under
        // /auth/; other same-origin paths fall through to the checks below.
        if (currentOrigin != null && currentOrigin.matches(target)) {
            if (AUTHORIZE_PATH.equals(target.getRawPath())) {
                return isAcceptableAuthorizeRequest(target)
                        ? AuthDecision.STAY
                        : AuthDecision.BLOCK;
            }
            // Other same-origin requests may not carry the local callback.
            if (mentionsLocalCallback(target)) return AuthDecision.BLOCK;
            if (isAuthPagePath(target.getRawPath())) return AuthDecision.STAY;
        }

        // No other target may carry the local callback.
        if (mentionsLocalCallback(target)) return AuthDecision.BLOCK;
        // Cross-origin targets without the callback are handed off.
        return AuthDecision.EXTERNAL;
    }

    static boolean targetsAppOrigin(String targetUrl) {
        if (!isHttp(schemeOf(targetUrl))) return false;
        URI target = parse(targetUrl);
        return target != null
                && "https".equalsIgnoreCase(target.getScheme())
                && APP_HOST.equalsIgnoreCase(target.getHost())
                && effectivePort("https", target.getPort()) == 443;
    }

    /**
     * Only an authorization-code request with PKCE (S256) and the app callback is accepted.
     */
    static boolean isAcceptableAuthorizeRequest(URI target) {
        // singleParams returns null for an undecodable query or a repeated authorize key, which
        // rejects the request.
        if (target.getRawFragment() != null || target.getRawUserInfo() != null) return false;
        Map<String, String> query = singleParams(target.getRawQuery());
        if (query == null) return false;
        String clientId = query.get("client_id");
        String state = query.get("state");
        String codeChallenge = query.get("code_challenge");
        // redirect_uri is compared after decoding, so
        // redirect_uri=https%3A%2F%2Flocalhost%2Foauth%2Fcallback matches. client_id may be 1 to
        // 128 characters of any kind, state must be 1 to 512 base64url characters, and
        // code_challenge 43 to 128, which fits a 43-character base64url SHA-256 digest.
        return "code".equals(query.get("response_type"))
                && clientId != null && !clientId.isEmpty() && clientId.length() <= 128
                && CALLBACK_URL.equals(query.get("redirect_uri"))
                && state != null && state.length() <= 512 && BASE64URL.matcher(state).matches()
                && codeChallenge != null
                && codeChallenge.length() >= 43 && codeChallenge.length() <= 128
                && BASE64URL.matcher(codeChallenge).matches()
                && "S256".equals(query.get("code_challenge_method"));
    }

    /** True for main-frame targets blocked because they carry the local callback. */
    static boolean isBlockedLoginRequest(String targetUrl, String currentPageUrl) {
        // True only when forMainWebView returns BLOCK and the target also carries an app-origin
        // redirect_uri; a block with no such parameter, such as one for a blocked scheme, gives
        // false.
        if (!isHttp(schemeOf(targetUrl))
                || forMainWebView(targetUrl, currentPageUrl) != MainDecision.BLOCK) {
            return false;
        }
        URI target = parse(targetUrl);
        return target != null && mentionsLocalCallback(target);
    }

    static boolean mentionsLocalCallback(URI target) {
        String query = target.getRawQuery();
        if (query == null || query.isEmpty()) return false;
        for (String pair : query.split("&", -1)) {
            int eq = pair.indexOf('=');
            String rawKey = eq < 0 ? pair : pair.substring(0, eq);
            String rawValue = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                if ("redirect_uri".equals(URLDecoder.decode(rawKey, StandardCharsets.UTF_8.name()))
                        && targetsAppOrigin(URLDecoder.decode(rawValue, StandardCharsets.UTF_8.name()))) {
                    return true;
                }
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                // Undecodable pair: any redirect-like key counts as a callback.
                if (rawKey.toLowerCase(Locale.ROOT).contains("redirect")) return true;
            }
        }
        return false;
    }

    /** The complete path must stay under the auth prefix and have no traversal forms. */
    static boolean isAuthPagePath(String rawPath) {
        // For example "/auth/login" and "/auth/" pass, while "/auth" (no trailing slash),
        // "/auth//x", "/auth/%2E%2E/x" and "/auth/../x" fail.
        if (rawPath == null
                || !rawPath.startsWith(AUTH_PATH_PREFIX)
                || !SAFE_RAW_PATH.matcher(rawPath).matches()) return false;
        String lowered = rawPath.toLowerCase(Locale.ROOT);
        if (lowered.contains("%2e") || lowered.contains("%2f") || lowered.contains("%5c")
                || rawPath.contains("//")) return false;
        for (String segment : rawPath.split("/", -1)) {
            if (".".equals(segment) || "..".equals(segment)) return false;
        }
        return true;
    }

    // Codes are WebViewClient error constants.
    static Reason reasonForWebError(int code) {
        // Any code not listed, including unknown ones, maps to SERVER.
        switch (code) {
            case WebViewClient.ERROR_TIMEOUT:
                return Reason.TIMEOUT;
            case WebViewClient.ERROR_HOST_LOOKUP:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            case WebViewClient.ERROR_CONNECT:
            case WebViewClient.ERROR_IO:
                return Reason.OFFLINE;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return Reason.CERTIFICATE;
            default:
                return Reason.SERVER;
        }
    }

    /** Formats the first four bytes as a hex code of the form XXXX-XXXX. */
    static String diagnosticCode(byte[] randomBytes) {
        // Needs at least four bytes and ignores the rest; {0x1f, 0xa0, 0x00, 0xff} gives
        // "1FA0-00FF", in uppercase.
        if (randomBytes == null || randomBytes.length < 4) {
            throw new IllegalArgumentException("诊断编号需要 4 个随机字节");
        }
        StringBuilder out = new StringBuilder(9);
        for (int i = 0; i < 4; i++) {
            if (i == 2) out.append('-');
            int value = randomBytes[i] & 0xff;
            out.append(HEX[value >>> 4]).append(HEX[value & 0x0f]);
        }
        return out.toString();
    }

    static String displayHost(String rawUrl) {
        Origin origin = Origin.parse(rawUrl);
        return origin == null ? null : origin.host;
    }

    static boolean isSecureOrigin(String rawUrl) {
        Origin origin = Origin.parse(rawUrl);
        // True only for a bare https origin.
        return origin != null && "https".equals(origin.scheme);
    }

    static boolean allowsTrialLanMixedContent(boolean trialBuild, boolean httpTrialEnabled, String configuredOrigin) {
        // Both flags must be on, and the origin must be a bare http origin on a host
        // ExternalUrlPolicy.isPrivateIpv4 accepts; an omitted port resolves to 80 and passes the
        // range check.
        if (!trialBuild || !httpTrialEnabled) return false;
        Origin origin = Origin.parse(configuredOrigin);
        return origin != null && "http".equals(origin.scheme)
                && origin.port >= 1 && origin.port <= 65_535
                && ExternalUrlPolicy.isPrivateIpv4(origin.host);
    }

    static boolean isFailureStatus(int status, boolean tolerateClientErrors) {
        // 503 always fails; 404 fails only when client errors are not tolerated; 2xx and 3xx never
        // fail.
        if (status >= 500) return true;
        return !tolerateClientErrors && status >= 400;
    }

    static String schemeOf(String rawUrl) {
        if (rawUrl == null) return null;
        Matcher matcher = SCHEME.matcher(rawUrl);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static boolean isHttp(String scheme) {
        if (scheme == null) return false;
        String lowered = scheme.toLowerCase(Locale.ROOT);
        return "http".equals(lowered) || "https".equals(lowered);
    }

    private static URI parse(String rawUrl) {
        // Returns null for URLs over 8192 characters, for syntax errors, and for opaque URIs such
        // as "mailto:a@b"; callers treat null as blocked or as no origin.
        if (rawUrl == null || rawUrl.length() > 8_192) return null;
        try {
            URI uri = new URI(rawUrl);
            return uri.isOpaque() ? null : uri;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static boolean isAppOrigin(URI target) {
        return "https".equalsIgnoreCase(target.getScheme())
                && APP_HOST.equalsIgnoreCase(target.getHost())
                && effectivePort("https", target.getPort()) == 443
                && target.getRawUserInfo() == null;
    }

    /**
     * An explicit port wins; otherwise 443 or 80 by scheme, matched case-sensitively, and -1 for
     * any other scheme.
     */
    private static int effectivePort(String scheme, int port) {
        if (port != -1) return port;
        if ("https".equals(scheme)) return 443;
        return "http".equals(scheme) ? 80 : -1;
    }

    private static Map<String, String> singleParams(String rawQuery) {
        Map<String, String> out = new HashMap<>();
        // A missing query gives an empty map, so isAcceptableAuthorizeRequest then fails on the
        // absent response_type.
        if (rawQuery == null || rawQuery.isEmpty()) return out;
        Set<String> seen = new HashSet<>();
        for (String pair : rawQuery.split("&", -1)) {
            // Empty pairs such as the middle of "a=1&&b=2" are skipped, and a key without '=' gets
            // the value "".
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            final String key, value;
            try {
                key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq),
                        StandardCharsets.UTF_8.name());
                value = eq < 0
                        ? ""
                        : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name());
            } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                return null;
            }
            // For example "state=a&state=b" returns null; repeats of other keys keep their first
            // value through putIfAbsent.
            if (AUTHORIZE_KEYS.contains(key) && !seen.add(key)) return null; // fail closed
            out.putIfAbsent(key, value);
        }
        return out;
    }

    /**
     * A bare origin with lowercased scheme and host and its port already resolved to the default
     * when omitted.
     */
    private static final class Origin {
        final String scheme;
        final String host;
        final int port;

        private Origin(String scheme, String host, int port) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
        }

        static Origin parse(String rawUrl) {
            URI uri = AuthHandoffPolicy.parse(rawUrl);
            if (uri == null || uri.getScheme() == null || uri.getHost() == null
                    || uri.getHost().isEmpty() || uri.getRawUserInfo() != null) {
                return null;
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            String path = uri.getRawPath();
            if (!isHttp(scheme) || (path != null && !path.isEmpty())
                    || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                return null;
            }
            return new Origin(scheme, uri.getHost().toLowerCase(Locale.ROOT),
                    effectivePort(scheme, uri.getPort()));
        }

        boolean matches(URI target) {
            String targetScheme = target.getScheme() == null
                    ? ""
                    : target.getScheme().toLowerCase(Locale.ROOT);
            return scheme.equals(targetScheme)
                    && target.getHost() != null
                    && host.equals(target.getHost().toLowerCase(Locale.ROOT))
                    && port == effectivePort(targetScheme, target.getPort());
        }
    }
}
