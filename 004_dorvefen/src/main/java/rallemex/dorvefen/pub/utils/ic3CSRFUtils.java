package rallemex.dorvefen.pub.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * CSRF token checks.
 */
public class ic3CSRFUtils {

  /**
   * Request tokens accepted whatever the session token (set from the command line, e.g. for tests).
   */
  public static final Set<String> WHITE_LIST = ConcurrentHashMap.newKeySet();

  /**
   * Whether the request token matches the session token (constant time) or is white-listed.
   */
  public static boolean equals(@Nullable String sessionToken, @Nullable String requestToken) {
    if (requestToken == null) {
      return false;
    }
    // Checked before the session token, so a listed token passes even when there is no session
    // token.
    if (WHITE_LIST.contains(requestToken)) {
      return true;
    }
    if (sessionToken == null) {
      return false;
    }
    // MessageDigest.isEqual takes time independent of where the bytes differ; different lengths
    // give false.
    return MessageDigest.isEqual(sessionToken.getBytes(StandardCharsets.UTF_8), requestToken.getBytes(StandardCharsets.UTF_8));
  }
}
