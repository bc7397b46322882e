package rallemex.dorvefen.pub.authorization;

/**
 * No more users may be logged in.
 */
public class OlapMaxUserExceededException extends OlapPermissionsException {
  private static final long serialVersionUID = -5316946203574016519L;

  public OlapMaxUserExceededException(int maxUserCount) {
    super("maximum number of users exceeded (" + maxUserCount + ")");
  }
}
