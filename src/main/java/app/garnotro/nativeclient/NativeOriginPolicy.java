/*
 * Builds a per-entrypoint SQLite file name from a shortened SHA-256 hex digest, and checks whether
 * a URL is plain https on the entrypoint's host; apk also requires one fixed path.
 */
package app.garnotro.nativeclient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class NativeOriginPolicy {
  static String databaseName(String prefix, String entrypoint) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest(entrypoint.getBytes(StandardCharsets.UTF_8));
      StringBuilder value = new StringBuilder();
      // Masking with 0xff turns a negative byte such as -1 into "ff".
      for (byte item : hash) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      // The 24 hex characters keep the first 12 digest bytes.
      return prefix + "-" + value.substring(0, 24) + ".sqlite";
    } catch (NoSuchAlgorithmException error) {
      throw new AssertionError(error);
    }
  }

  static boolean same(String target, String entrypoint) {
    try {
      URI targetUri = new URI(target);
      URI root = new URI(entrypoint);
      // The entrypoint contributes only its host; a null root host makes equalsIgnoreCase false.
      return "https".equals(targetUri.getScheme()) && targetUri.getUserInfo() == null &&
          targetUri.getHost() != null && targetUri.getHost().equalsIgnoreCase(root.getHost()) &&
          (targetUri.getPort() == -1 || targetUri.getPort() == 443) &&
          targetUri.getFragment() == null && targetUri.getRawQuery() == null;
    } catch (Exception error) {
      // Malformed URIs count as not matching.
      return false;
    }
  }

  static boolean apk(String target) {
    try {
      URI targetUri = new URI(target);
      // The raw path is compared, so percent-encoded variants don't match.
      return same(target, BuildConfig.UPDATE_URL) &&
          targetUri.getRawPath().equals("/android/wechat/app.apk");
    } catch (Exception error) {
      return false;
    }
  }
}
