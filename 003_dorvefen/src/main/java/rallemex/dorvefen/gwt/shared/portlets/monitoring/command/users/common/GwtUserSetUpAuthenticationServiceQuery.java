package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.users.common;

import rallemex.dorvefen.gwt.base.shared.model.GwtEmptyInfo;

/**
 * Sets up the authentication service of the server (start-up).
 */
public class GwtUserSetUpAuthenticationServiceQuery extends GwtUserAbstractQuery<GwtEmptyInfo> {
  private static final long serialVersionUID = 3980521663744542190L;

  /**
   * No argument; the reply type GwtEmptyInfo carries no data back.
   */
  public GwtUserSetUpAuthenticationServiceQuery() {
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Setup Authentication Service";
  }
}
