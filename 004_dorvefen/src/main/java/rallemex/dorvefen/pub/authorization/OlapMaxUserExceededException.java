package rallemex.dorvefen.pub.authorization;

/**
 * No more users of the role may be logged in.
 */
public class OlapMaxUserExceededException extends OlapPermissionsException {
  private static final long serialVersionUID = -5316946203574016519L;

  public OlapMaxUserExceededException(String userName, int maxUserCount) {
    // Translation tag maxUserExceeded, with the maximum user count as its parameter.
    super(userName, "maxUserExceeded", maxUserCount);
  }
}
