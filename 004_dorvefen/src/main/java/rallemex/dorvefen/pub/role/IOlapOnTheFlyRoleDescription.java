package rallemex.dorvefen.pub.role;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A role described by the authentication itself (not found in the roles definitions). T is the
 * form the schemas permissions are described in.
 */
public interface IOlapOnTheFlyRoleDescription<T> extends Serializable {

  @Nullable
  String getTenantName();

  String getUserName();

  String getRoleName();

  /**
   * The name of the role created for the description: the (template) role, the user and a digest
   * of the permissions, so that equal descriptions share their role.
   */
  default String getOnTheFlyRoleName() {
    // Null dashboards or docs appear as the text null.
    final String permissions = getSchemasDescriptionAsText() + "|" + getDashboards() + "|" + getDocs();
    // For role viewer, user u1 and tenant t1 this gives viewer@u1@t1# followed by the permissions
    // hashCode in hex; without a tenant the @t1 part is left out.
    return getRoleName() + "@" + getUserName() + (getTenantName() != null ? "@" + getTenantName() : "")
        + "#" + Integer.toHexString(permissions.hashCode());
  }

  /**
   * The schemas permissions as a flat authorization text.
   */
  String getSchemasDescriptionAsText();

  String getRoleNameForMdxExecutionProfile();

  String getRoleNameForDocs();

  T getSchemasDescription();

  /**
   * The dashboards permissions (flat definition), null when none.
   */
  @Nullable
  String getDashboards();

  /**
   * The documents permissions (flat definition), null when none.
   */
  @Nullable
  String getDocs();
}
