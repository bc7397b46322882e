package rallemex.dorvefen.authorizationx.flat.definition.docs;

/**
 * The access of a role to one document.
 */
public class OlapRoleFlatDocsPermissions {

  private final String roleName;

  private final OlapRoleFlatDocsAccessRights accessRights;

  public OlapRoleFlatDocsPermissions(String roleName, OlapRoleFlatDocsAccessRights accessRights) {
    this.roleName = roleName;
    this.accessRights = accessRights;
  }

  public String getRoleName() {
    return roleName;
  }

  /**
   * Every access right includes reading, so this holds for both READ and WRITE.
   */
  public boolean isRead() {
    return true;
  }

  public boolean isWrite() {
    return accessRights.isWrite();
  }

  @Override
  public String toString() {
    // Prints e.g. "analyst:WRITE".
    return roleName + ":" + accessRights;
  }
}
