package rallemex.dorvefen.pub.role;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * On-the-fly role giving access to a list of schemas (by name).
 */
public class OlapSimpleOnTheFlyRoleDescription implements IOlapOnTheFlyRoleDescription<String[]> {
  private static final long serialVersionUID = 1297263858361880013L;

  @Nullable
  private final String tenantName;
  private final String userName;
  private final String roleName;
  private final String roleNameForMdxExecutionProfile;
  private final String roleNameForDocs;
  private final String[] schemas;
  @Nullable
  private final String dashboards;
  @Nullable
  private final String docs;

  /**
   * Private: createForSchema is the only way to build one.
   */
  private OlapSimpleOnTheFlyRoleDescription(@Nullable String tenantName, String userName, String roleName,
                                            String roleNameForMdxExecutionProfile, String roleNameForDocs, String[] schemas,
                                            @Nullable String dashboards, @Nullable String docs) {
    this.tenantName = tenantName;
    this.userName = userName;
    this.roleName = roleName;
    this.roleNameForMdxExecutionProfile = roleNameForMdxExecutionProfile;
    this.roleNameForDocs = roleNameForDocs;
    this.schemas = schemas;
    this.dashboards = dashboards;
    this.docs = docs;
  }

  public static OlapSimpleOnTheFlyRoleDescription createForSchema(@Nullable String tenantName, String userName, String roleName,
                                                                  String roleNameForMdxExecutionProfile, String roleNameForDocs,
                                                                  String[] schemas, @Nullable String dashboards, @Nullable String docs) {
    // Clone so later changes to the caller's array alter neither the permissions nor the role name
    // derived from them.
    return new OlapSimpleOnTheFlyRoleDescription(tenantName, userName, roleName, roleNameForMdxExecutionProfile, roleNameForDocs,
        schemas.clone(), dashboards, docs);
  }

  @Override
  @Nullable
  public String getTenantName() {
    return tenantName;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getRoleName() {
    return roleName;
  }

  @Override
  public String getRoleNameForMdxExecutionProfile() {
    return roleNameForMdxExecutionProfile;
  }

  @Override
  public String getRoleNameForDocs() {
    return roleNameForDocs;
  }

  @Override
  public String[] getSchemasDescription() {
    // Returns the internal array: callers must not modify it, as that would change the schemas
    // text and the generated role name.
    return schemas;
  }

  /**
   * Denies every schema but the listed ones.
   */
  @Override
  public String getSchemasDescriptionAsText() {
    // Denies all schemas first, then allows each listed one; an empty list denies every schema.
    // Schemas {Sales} give "-schemas\n+schema [Sales]\n".
    final StringBuilder sb = new StringBuilder("-schemas\n");
    for (String schema : schemas) {
      // A ] inside the name is doubled so it cannot close the bracket early: a]b becomes [a]]b].
      sb.append("+schema [").append(schema.replace("]", "]]")).append("]\n");
    }
    return sb.toString();
  }

  @Override
  @Nullable
  public String getDashboards() {
    return dashboards;
  }

  @Override
  @Nullable
  public String getDocs() {
    return docs;
  }

  @Override
  public String toString() {
    return "[" + userName + "][" + roleName + "] schemas " + Arrays.toString(schemas);
  }
}
