/*
 * Turns an arbitrary display name into a file name. It keeps only the last path segment, drops
 * control, bidirectional and reserved characters, trims edge dots and spaces, then cuts the result
 * to a UTF-8 byte budget while keeping a short extension. uniqueName then finds a variant that
 * does not collide, using an existence check the caller supplies. webPathOf prefixes a relative
 * path with the local file prefix.
 */
package ltd.huntinginfo.feng.crm;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Predicate;

/** Sanitizes attachment file names and builds their local web paths. */
final class AttachmentFiles {
  static final int MAX_NAME_BYTES = 230;
  static final String CAPTURE_DIR = "capture";
  static final String DEFAULT_NAME = "附件";
  private static final String RESERVED = ":*?\"<>|";
  private static final String LOCAL_FILE_PREFIX = "/_capacitor_file_";
  private static final int MAX_EXTENSION_LENGTH = 16;

  private AttachmentFiles() {}

  /**
   * For example "C:\docs\a?b.txt" keeps "ab.txt". A name that is empty after filtering, such as
   * "..", falls back to DEFAULT_NAME.
   */
  static String safeDisplayName(String displayName) {
    if (displayName == null) return DEFAULT_NAME;
    final int lastSeparator = Math.max(displayName.lastIndexOf('/'), displayName.lastIndexOf('\\'));
    final String visibleName = displayName.substring(lastSeparator + 1);
    final StringBuilder safeBuilder = new StringBuilder(visibleName.length());
    visibleName.codePoints().filter(AttachmentFiles::isAllowed).forEach(safeBuilder::appendCodePoint);
    final String safeName = trimDotsAndSpaces(safeBuilder.toString());
    if (safeName.isEmpty()) return DEFAULT_NAME;
    return limitLength(safeName);
  }

  /**
   * Tries "base (1).ext" through "base (9999).ext". It splits at the last dot only when that dot
   * is not the first character, so ".bashrc" becomes ".bashrc (1)". After that it uses the current
   * time as the number, without calling exists.
   */
  static String uniqueName(String name, Predicate<String> exists) {
    if (!exists.test(name)) return name;
    final int dot = name.lastIndexOf('.');
    final String base = dot > 0 ? name.substring(0, dot) : name;
    final String extension = dot > 0 ? name.substring(dot) : "";
    for (int i = 1; i < 10_000; i++) {
      final String candidate = String.format(Locale.ROOT, "%s (%d)%s", base, i, extension);
      if (!exists.test(candidate)) return candidate;
    }
    return String.format(Locale.ROOT, "%s (%d)%s", base, System.currentTimeMillis(), extension);
  }

  /**
   * relativePath is appended verbatim, with no separator or encoding added.
   */
  static String webPathOf(String relativePath) {
    return LOCAL_FILE_PREFIX + relativePath;
  }

  /**
   * Path separators never reach this check, because safeDisplayName already cut the name at the
   * last one.
   */
  private static boolean isAllowed(int codePoint) {
    if (codePoint < 0x20 || codePoint == 0x7F) return false;
    // Bidirectional control characters can make a file name render as a different object.
    if (codePoint >= 0x202A && codePoint <= 0x202E) return false;
    if (codePoint >= 0x2066 && codePoint <= 0x2069) return false;
    return RESERVED.indexOf(codePoint) < 0;
  }

  /**
   * Only leading and trailing dots and spaces go; inner ones stay, so " .a. b. " becomes "a. b".
   */
  private static String trimDotsAndSpaces(String value) {
    int start = 0;
    int end = value.length();
    while (start < end && isDotOrSpace(value.charAt(start))) start++;
    while (end > start && isDotOrSpace(value.charAt(end - 1))) end--;
    return value.substring(start, end);
  }

  /**
   * Truncates by UTF-8 bytes at code-point boundaries, so a surrogate pair is never split. An
   * extension of up to 16 chars, dot included, is kept and its bytes come out of the budget. With
   * ".pdf" (4 bytes) the base gets 226 bytes, so 75 three-byte CJK characters fit.
   */
  private static String limitLength(String value) {
    if (utf8Length(value) <= MAX_NAME_BYTES) return value;
    final int dot = value.lastIndexOf('.');
    final boolean hasExtension = dot > 0 && value.length() - dot <= MAX_EXTENSION_LENGTH;
    final String extension = hasExtension ? value.substring(dot) : "";
    final String base = hasExtension ? value.substring(0, dot) : value;
    final int baseLimit = MAX_NAME_BYTES - utf8Length(extension);
    int index = 0;
    int used = 0;
    while (index < base.length()) {
      final int codePoint = base.codePointAt(index);
      // The UTF-8 size of one code point, between 1 and 4 bytes.
      final int bytes = new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8).length;
      if (used + bytes > baseLimit) break;
      used += bytes;
      index += Character.charCount(codePoint);
    }
    return base.substring(0, index) + extension;
  }

  private static int utf8Length(String value) {
    return value.getBytes(StandardCharsets.UTF_8).length;
  }

  private static boolean isDotOrSpace(char value) {
    return value == '.' || value == ' ';
  }
}
