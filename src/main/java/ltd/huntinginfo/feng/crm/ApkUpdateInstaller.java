/*
 * Downloads an update APK into a subdirectory of the app cache, computing its SHA-256 digest while
 * writing a .part file. The file is renamed to its final versioned name only when that digest
 * matches the expected manifest value. downloadVerifiedApk drives the whole flow: it checks the
 * URL and digest, reuses a cached file whose digest already matches, and otherwise clears the
 * directory and fetches through openAllowedConnection, which re-checks every redirect hop against
 * ExternalUrlPolicy. Progress goes to the caller's ProgressListener in a "downloading" then a
 * "verifying" phase. launchSystemInstaller then hands the verified file to the package installer
 * through a FileProvider URI.
 */
package ltd.huntinginfo.feng.crm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Downloads an update APK into the cache, verifies its SHA-256 digest and hands the verified file to
 * Android's package installer.
 */
final class ApkUpdateInstaller {

  /**
   * Subdirectory of the cache dir reserved for update files; purgeExcept deletes everything in it
   * except the file being kept.
   */
  static final String UPDATE_CACHE_DIR = "apk-updates";

  private static final String APK_MIME = "application/vnd.android.package-archive";
  /**
   * A 200 MiB cap, checked against the declared length before reading and against the running byte
   * count while streaming.
   */
  private static final long MAX_APK_BYTES = 200L * 1024L * 1024L;
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 60_000;
  /**
   * Permits the first request plus up to three followed redirects; a fourth redirect response ends
   * in "Too many redirects".
   */
  private static final int MAX_REDIRECTS = 3;
  /**
   * Applied to the trimmed, lower-cased digest, so uppercase or whitespace-padded input is
   * accepted.
   */
  private static final Pattern SHA256_HEX = Pattern.compile("^[0-9a-f]{64}$");
  /**
   * Matches each character outside the allowed set; sanitizeVersion replaces every match with an
   * underscore.
   */
  private static final Pattern SAFE_VERSION = Pattern.compile("[^0-9A-Za-z._-]");

  /**
   * percent is 0 when the total is unknown and is capped at 99 while downloading; 100 is reported
   * only in the "verifying" phase.
   */
  interface ProgressListener {
    void onProgress(String phase, long bytesLoaded, long bytesTotal, int percent);
  }

  /**
   * apkFile is set only for status "ready", and message only for the failure statuses "failed" and
   * "checksum_mismatch".
   */
  static final class DownloadOutcome {
    final String status;
    final File apkFile;
    final String message;

    private DownloadOutcome(final String status, final File apkFile, final String message) {
      this.status = status;
      this.apkFile = apkFile;
      this.message = message;
    }

    static DownloadOutcome ready(final File apkFile) {
      return new DownloadOutcome("ready", apkFile, null);
    }

    static DownloadOutcome failure(final String status, final String message) {
      return new DownloadOutcome(status, null, message);
    }
  }

  private ApkUpdateInstaller() {
  }

  /**
   * Null-safe; downloadVerifiedApk repeats the same normalisation so that the later exact
   * comparison with toHex output, which is lower case, lines up.
   */
  static boolean isValidSha256(final String sha256) {
    return sha256 != null && SHA256_HEX.matcher(sha256.trim().toLowerCase(Locale.ROOT)).matches();
  }

  static File updateDirectory(final Context context) {
    return new File(context.getCacheDir(), UPDATE_CACHE_DIR);
  }

  /**
   * Entries are compared with File.equals, so by path; a null keep empties the directory.
   * listFiles returns null when the directory is absent, which is treated as nothing to delete.
   */
  static void purgeExcept(final Context context, final File keep) {
    final File[] staleFiles = updateDirectory(context).listFiles();
    if (staleFiles == null) {
      return;
    }
    for (final File staleFile : staleFiles) {
      if (keep == null || !staleFile.equals(keep)) {
        deleteQuietly(staleFile);
      }
    }
  }

  /**
   * listener must be non-null, since it is called without a check. Each failure path returns a
   * DownloadOutcome instead of throwing, after removing the partial file.
   */
  static DownloadOutcome downloadVerifiedApk(
    final Context context,
    final String apkUrl,
    final String expectedSha256,
    final String version,
    final long expectedSize,
    final boolean allowCleartext,
    final ProgressListener listener
  ) {
    if (!ExternalUrlPolicy.isAllowed(apkUrl, allowCleartext)) {
      return DownloadOutcome.failure("failed", "安装包下载地址不受信任");
    }
    if (!isValidSha256(expectedSha256)) {
      return DownloadOutcome.failure("failed", "版本清单缺少有效的校验摘要");
    }
    final String normalizedSha256 = expectedSha256.trim().toLowerCase(Locale.ROOT);
    final String safeVersion = sanitizeVersion(version);
    final File cacheDirectory = updateDirectory(context);
    // isDirectory is tested first because mkdirs returns false when the directory already exists.
    if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
      return DownloadOutcome.failure("failed", "无法创建安装包缓存目录");
    }

    // The sanitized version goes into the name: for example "2.1/beta" gives
    // "feng-crm-2.1_beta.apk". This lets a later call for the same version find the cached file.
    final File finalApk = new File(cacheDirectory, "feng-crm-" + safeVersion + ".apk");
    // A previous download is reused only if its contents still hash to the expected digest; every
    // other cached file is then removed.
    if (finalApk.isFile() && finalApk.length() > 0 && sha256Matches(finalApk, normalizedSha256)) {
      listener.onProgress("verifying", finalApk.length(), finalApk.length(), 100);
      purgeExcept(context, finalApk);
      return DownloadOutcome.ready(finalApk);
    }

    // Otherwise the whole directory, including any stale final or .part file, is cleared before
    // the new download starts.
    purgeExcept(context, null);
    final File partialApk = new File(cacheDirectory, "feng-crm-" + safeVersion + ".apk.part");
    HttpURLConnection connection = null;
    try {
      connection = openAllowedConnection(apkUrl, allowCleartext);
      // openAllowedConnection already sent the request, so this returns the final non-redirect
      // response's status.
      final int status = connection.getResponseCode();
      if (status < 200 || status >= 300) {
        return DownloadOutcome.failure("failed", "下载安装包失败（HTTP " + status + "）");
      }
      final long contentLength = connection.getContentLengthLong();
      // Falls back to expectedSize when the server sends no length (-1), and to 0 when both are
      // unknown, which turns off percentage reporting.
      final long totalBytes = contentLength > 0 ? contentLength : Math.max(expectedSize, 0L);
      // Rejects before any bytes are written when the declared size already exceeds the cap.
      if (totalBytes > MAX_APK_BYTES) {
        return DownloadOutcome.failure("failed", "安装包体积超出安全上限");
      }
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long downloadedBytes = 0L;
      long lastReportMs = 0L;
      listener.onProgress("downloading", 0L, totalBytes, 0);
      try (
        InputStream input = new BufferedInputStream(connection.getInputStream());
        FileOutputStream output = new FileOutputStream(partialApk)
      ) {
        final byte[] buffer = new byte[32 * 1024];
        while (true) {
          final int read = input.read(buffer);
          if (read == -1) {
            break;
          }
          downloadedBytes += read;
          // The declared length can be absent or wrong, so the cap is also enforced on the bytes
          // actually received.
          if (downloadedBytes > MAX_APK_BYTES) {
            deleteQuietly(partialApk);
            return DownloadOutcome.failure("failed", "安装包体积超出安全上限");
          }
          digest.update(buffer, 0, read);
          output.write(buffer, 0, read);
          final long now = System.currentTimeMillis();
          // Limits listener calls to one per 120 ms; lastReportMs starts at 0, so the first chunk
          // always reports.
          if (now - lastReportMs >= 120L) {
            lastReportMs = now;
            // For example, 5,000,000 of 10,000,000 bytes gives 50. The min holds it at 99 even
            // when the server under-declares the length.
            final int percent = totalBytes > 0 ? (int) Math.min(99L, downloadedBytes * 100L / totalBytes) : 0;
            listener.onProgress("downloading", downloadedBytes, totalBytes, percent);
          }
        }
        // Forces the written bytes to storage before the stream closes, so the renamed APK is
        // complete on disk.
        output.getFD().sync();
      }

      if (downloadedBytes <= 0L) {
        deleteQuietly(partialApk);
        return DownloadOutcome.failure("failed", "下载的安装包内容为空");
      }
      // The total is widened to downloadedBytes so the reported total is never below what was
      // received.
      listener.onProgress("verifying", downloadedBytes, Math.max(totalBytes, downloadedBytes), 100);
      // The digest was updated chunk by chunk during the download, so the file is not read a
      // second time.
      final String actualSha256 = toHex(digest.digest());
      if (!normalizedSha256.equals(actualSha256)) {
        deleteQuietly(partialApk);
        return DownloadOutcome.failure("checksum_mismatch", "安装包完整性校验未通过，请重试或改用浏览器下载");
      }

      // The target is removed first because File.renameTo can fail when the destination exists.
      deleteQuietly(finalApk);
      if (!partialApk.renameTo(finalApk)) {
        deleteQuietly(partialApk);
        return DownloadOutcome.failure("failed", "无法保存校验通过的安装包");
      }
      return DownloadOutcome.ready(finalApk);
    } catch (final IOException | NoSuchAlgorithmException | RuntimeException error) {
      deleteQuietly(partialApk);
      return DownloadOutcome.failure("failed", "下载安装包未完成，请检查网络后重试");
    } finally {
      // Runs on every exit, including the early returns inside the try.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Returns false without launching when the file is missing or empty, or when the URI lookup or
   * startActivity throws.
   */
  static boolean launchSystemInstaller(final Context context, final File apkFile) {
    if (apkFile == null || !apkFile.isFile() || apkFile.length() <= 0) {
      return false;
    }
    try {
      // The authority is the package name plus ".fileprovider" and has to match the provider
      // declared for this app.
      final Uri apkUri = FileProvider.getUriForFile(
        context,
        context.getPackageName() + ".fileprovider",
        apkFile
      );
      final Intent installIntent = new Intent(Intent.ACTION_VIEW);
      installIntent.setDataAndType(apkUri, APK_MIME);
      // The read grant lets the installer open the content URI; NEW_TASK allows starting from a
      // Context that is not an Activity.
      installIntent.addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK
      );
      context.startActivity(installIntent);
      return true;
    } catch (final RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Redirects are followed here by hand, with automatic following turned off, so each hop's URL
   * passes ExternalUrlPolicy before it is contacted.
   */
  private static HttpURLConnection openAllowedConnection(String url, final boolean allowCleartext)
    throws IOException {
    for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
      if (!ExternalUrlPolicy.isAllowed(url, allowCleartext)) {
        throw new IOException("Redirect target blocked by policy");
      }
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setUseCaches(false);
      connection.setRequestMethod("GET");
      // This call sends the request. A non-redirect connection is returned still open, and the
      // caller then owns disconnecting it.
      final int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_MOVED_PERM
        && status != HttpURLConnection.HTTP_MOVED_TEMP
        && status != HttpURLConnection.HTTP_SEE_OTHER
        && status != 307
        && status != 308) {
        return connection;
      }
      final String location = connection.getHeaderField("Location");
      connection.disconnect();
      if (location == null || location.isEmpty()) {
        throw new IOException("Missing redirect location");
      }
      // Relative Location values are resolved against the current URL, so a bare path stays on the
      // current host.
      url = new URL(new URL(url), location).toString();
    }
    throw new IOException("Too many redirects");
  }

  /**
   * Any read or digest failure counts as a mismatch. expectedSha256 must already be lower-case
   * hex, since the comparison is exact.
   */
  static boolean sha256Matches(final File file, final String expectedSha256) {
    try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] buffer = new byte[32 * 1024];
      while (true) {
        final int read = input.read(buffer);
        if (read == -1) {
          return expectedSha256.equals(toHex(digest.digest()));
        }
        digest.update(buffer, 0, read);
      }
    } catch (final IOException | NoSuchAlgorithmException ignored) {
      return false;
    }
  }

  /**
   * Each byte gives two lower-case hex digits, high nibble first; masking with 0xf drops sign
   * extension, so byte -1 becomes "ff".
   */
  static String toHex(final byte[] bytes) {
    final StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (final byte value : bytes) {
      builder.append(Character.forDigit((value >> 4) & 0xf, 16));
      builder.append(Character.forDigit(value & 0xf, 16));
    }
    return builder.toString();
  }

  /**
   * A null or blank version becomes "latest". Otherwise disallowed characters become underscores
   * and the result is cut to 32 chars, so "1.0 beta" gives "1.0_beta".
   */
  private static String sanitizeVersion(final String version) {
    if (version == null || version.trim().isEmpty()) {
      return "latest";
    }
    final String safeVersion = SAFE_VERSION.matcher(version.trim()).replaceAll("_");
    return safeVersion.length() > 32 ? safeVersion.substring(0, 32) : safeVersion;
  }

  /**
   * A file that cannot be deleted now is scheduled for deletion when the VM exits, instead of
   * raising an error.
   */
  private static void deleteQuietly(final File file) {
    if (file != null && file.exists() && !file.delete()) {
      file.deleteOnExit();
    }
  }
}
