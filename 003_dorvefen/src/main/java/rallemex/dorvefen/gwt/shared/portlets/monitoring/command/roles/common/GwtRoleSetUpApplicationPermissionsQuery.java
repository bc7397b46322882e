package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.roles.common;

import rallemex.dorvefen.gwt.base.shared.model.GwtEmptyInfo;

/**
 * Sets up the roles and permissions of the server (start-up).
 */
public class GwtRoleSetUpApplicationPermissionsQuery extends GwtRoleAbstractQuery<GwtEmptyInfo> {
  private static final long serialVersionUID = -1247325700263339906L;

  /**
   * No argument; the reply type GwtEmptyInfo carries no data back.
   */
  public GwtRoleSetUpApplicationPermissionsQuery() {
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Setup Application Permissions";
  }
}
