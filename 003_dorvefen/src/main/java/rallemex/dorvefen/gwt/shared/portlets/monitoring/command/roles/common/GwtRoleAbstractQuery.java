package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.roles.common;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * Base of the queries on the roles (permissions) of the server.
 */
public abstract class GwtRoleAbstractQuery<REPLY extends GwtInfo> extends GwtAbstractQuery<REPLY> {
  private static final long serialVersionUID = 7463140327291624178L;

  /**
   * Extends GwtAbstractQuery, not the OLAP engine base used by the schema commands.
   */
  protected GwtRoleAbstractQuery() {
  }
}
