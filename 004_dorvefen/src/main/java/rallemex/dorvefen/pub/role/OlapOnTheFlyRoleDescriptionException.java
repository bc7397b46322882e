package rallemex.dorvefen.pub.role;

/**
 * An on-the-fly role description that cannot be built (e.g. a malformed permissions text).
 */
public class OlapOnTheFlyRoleDescriptionException extends RuntimeException {
  private static final long serialVersionUID = -2215306386011347911L;

  /**
   * Unchecked, so callers need not declare it.
   */
  public OlapOnTheFlyRoleDescriptionException(String message) {
    super(message);
  }

  public OlapOnTheFlyRoleDescriptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
