/*
 * Reads a small JSON manifest bundled in the APK assets and turns it into an immutable snapshot of
 * three strings. read opens the asset, readLimited caps it at 64 KiB, and parse maps the keys. Any
 * IO, size or JSON failure gives an all-null snapshot instead of throwing, so callers must
 * null-check each field.
 */
package ltd.huntinginfo.feng.crm;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 构建期放入 APK 的网页包清单，映射为一份类型化的快照。
 * 读取或解析失败时各字段为 null。
 */
final class NativeBuildInfo {

    static final String MANIFEST_ASSET = "public/native-build.json";

    /** 应用入口页地址。 */
    final String mobileWebUrl;
    /** 网关 origin；可能为 null。 */
    final String gatewayOrigin;
    final String profile;

    private NativeBuildInfo(String mobileWebUrl, String profile, String gatewayOrigin) {
        this.mobileWebUrl = mobileWebUrl;
        this.profile = profile;
        this.gatewayOrigin = gatewayOrigin;
    }

    /**
     * True only for the exact value "trial"; a null profile gives false.
     */
    boolean isTrial() {
        return "trial".equals(profile);
    }

    /** 清单缺失或过大时返回全空的快照。 */
    static NativeBuildInfo read(Context context) {
        // try-with-resources closes the stream, and the oversize IOException from readLimited
        // lands in the same catch.
        try (InputStream stream = context.getAssets().open(MANIFEST_ASSET)) {
            return parse(readLimited(stream));
        } catch (IOException e) {
            return new NativeBuildInfo(null, null, null);
        }
    }

    static NativeBuildInfo parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            return new NativeBuildInfo(
                    optText(json, "mobileWebUrl"),
                    optText(json, "profile"),
                    optText(json, "gatewayOrigin"));
        } catch (JSONException e) {
            return new NativeBuildInfo(null, null, null);
        }
    }

    private static String optText(JSONObject json, String key) {
        Object value = json.opt(key);
        // Non-string values and empty strings both become null, so {"profile": 1} gives a null
        // profile.
        return (value instanceof String && !((String) value).isEmpty()) ? (String) value : null;
    }

    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    private static String readLimited(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int total = 0;
        for (int n; (n = stream.read(chunk)) != -1; ) {
            total += n;
            // The check runs before the write, so the buffer never grows past the cap: 65 536
            // bytes are accepted and 65 537 are rejected.
            if (total > MAX_MANIFEST_BYTES) {
                throw new IOException("网页包清单过大");
            }
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
