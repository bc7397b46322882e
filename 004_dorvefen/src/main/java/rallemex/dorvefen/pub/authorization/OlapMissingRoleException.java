package rallemex.dorvefen.pub.authorization;

/**
 * The role of the user is not defined (or not enabled).
 */
public class OlapMissingRoleException extends OlapPermissionsException {
  private static final long serialVersionUID = -1049036990390883063L;

  private final String roleName;

  public OlapMissingRoleException(String userName, String roleName) {
    // Translation tag missingRole, with the role name as its parameter; the name is also kept for
    // getRoleName.
    super(userName, "missingRole", roleName);
    this.roleName = roleName;
  }

  public String getRoleName() {
    return roleName;
  }
}
