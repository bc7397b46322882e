package rallemex.dorvefen.pub.authorization;

/**
 * The user may not log in (e.g. missing role, too many users).
 */
public class OlapPermissionsException extends Exception {
  private static final long serialVersionUID = 5237741929113566551L;

  public OlapPermissionsException(String message) {
    super(message);
  }

  public OlapPermissionsException(String message, Throwable cause) {
    super(message, cause);
  }
}
