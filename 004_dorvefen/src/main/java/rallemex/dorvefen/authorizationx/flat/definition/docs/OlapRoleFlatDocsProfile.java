/*
 * Keeps one role's docs permissions, keyed by document path. Each access right is wrapped in an
 * OlapRoleFlatDocsPermissions that also carries the role name. Two flags record a parse failure
 * and a useDocs definition. Lookups try the exact path first, then the path without a known
 * document extension.
 */
package rallemex.dorvefen.authorizationx.flat.definition.docs;

import rallemex.dorvefen.fs.OlapPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatDocsProfile {

  private final String roleName;
  private final Map<String, OlapRoleFlatDocsPermissions> permissions;
  private final boolean onError;
  private final boolean useDocs;

  public OlapRoleFlatDocsProfile(String roleName) {
    this(roleName, Collections.emptyMap());
  }

  /**
   * An error profile carries no permissions, so isEmpty is true and getMeta returns null for every
   * path.
   */
  public OlapRoleFlatDocsProfile(String roleName, boolean onError) {
    this(roleName, Collections.emptyMap(), onError, false);
  }

  public OlapRoleFlatDocsProfile(String roleName, Map<String, OlapRoleFlatDocsAccessRights> accessRights) {
    this(roleName, accessRights, false, false);
  }

  public OlapRoleFlatDocsProfile(String roleName, boolean useDocs, Map<String, OlapRoleFlatDocsAccessRights> accessRights) {
    this(roleName, accessRights, false, useDocs);
  }

  /**
   * The rights are copied into a new map, so later changes to the caller's map do not affect the
   * profile.
   */
  private OlapRoleFlatDocsProfile(String roleName, Map<String, OlapRoleFlatDocsAccessRights> accessRights, boolean onError, boolean useDocs) {
    permissions = new HashMap<>();

    this.roleName = roleName;
    for (Map.Entry<String, OlapRoleFlatDocsAccessRights> rights : accessRights.entrySet()) {
      String path = rights.getKey();
      OlapRoleFlatDocsAccessRights perms = rights.getValue();
      permissions.put(path, new OlapRoleFlatDocsPermissions(roleName, perms));
    }
    this.onError = onError;
    this.useDocs = useDocs;
  }

  public boolean isEmpty() {
    return permissions.isEmpty();
  }

  public boolean isOnError() {
    return onError;
  }

  public boolean isUseDocs() {
    return useDocs;
  }

  public int size() {
    return permissions.size();
  }

  @Nullable
  public final OlapRoleFlatDocsPermissions getMeta(OlapPath path) {
    return getMeta(path.toSimplePath());
  }

  @Nullable
  public final OlapRoleFlatDocsPermissions getMeta(String path) {

    OlapRoleFlatDocsPermissions perms = permissions.get(path);
    if (perms == null) {

      // Only one known suffix is stripped. For example, ".../dashboards/sales.icc-report" falls
      // back to ".../dashboards/sales", the form that fixPath stores.
      if (path.endsWith(".icc-report")) {
        path = path.substring(0, path.length() - ".icc-report".length());
        perms = permissions.get(path);
      }
      else if (path.endsWith(".icc-app")) {
        path = path.substring(0, path.length() - ".icc-app".length());
        perms = permissions.get(path);
      }
      else if (path.endsWith(".icc-gadget")) {
        path = path.substring(0, path.length() - ".icc-gadget".length());
        perms = permissions.get(path);
      }

    }

    return perms;
  }

}
