/*
 * Small helpers shared by every part: UTF-8 bytes, JSON objects built, copied, parsed and read
 * from files, bounded stream reads, atomic file writes, random ids and short user-facing text.
 */
package care;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class Json {
  private static final SecureRandom RANDOM = new SecureRandom();
  private Json() {}

  public static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
  public static JSONObject parse(String text) { return new JSONObject(text); }
  public static JSONObject copy(JSONObject value) { return new JSONObject(value.toString()); }

  /** Pairs each key with the value after it; a null value leaves the key out. */
  public static JSONObject obj(Object... keysAndValues) {
    JSONObject out = new JSONObject();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return out;
  }

  /** Reads the whole stream and closes it; more than limit bytes is an IOException. */
  public static byte[] read(InputStream input, int limit) throws IOException {
    try (InputStream in = input) {
      byte[] all = in.readNBytes(limit + 1);
      if (all.length > limit) throw new IOException("数据过大");
      return all;
    }
  }

  public static JSONObject from(File file) throws IOException { return parse(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }

  /** Writes a temporary file beside the target, then moves it over the target in one step. */
  public static void atomic(File file, byte[] data) throws IOException {
    File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
    Files.write(temporary.toPath(), data);
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /** 16 random bytes as 22 URL-safe Base64 characters; Journal.validId accepts exactly these. */
  public static String id() {
    byte[] raw = new byte[16];
    RANDOM.nextBytes(raw);
    return Peer.b64(raw);
  }

  /** Trimmed, then cut to at most max characters without splitting a surrogate pair. */
  public static String shortText(String text, int max) {
    String out = text == null ? "" : text.trim();
    return out.codePointCount(0, out.length()) <= max ? out : out.substring(0, out.offsetByCodePoints(0, max));
  }

  public static String message(Throwable error) {
    String text = error.getMessage();
    return text == null || text.isEmpty() ? error.getClass().getSimpleName() : text;
  }
}
