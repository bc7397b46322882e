package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.users.common;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * Base of the queries on the users (authentication service) of the server.
 */
public abstract class GwtUserAbstractQuery<REPLY extends GwtInfo> extends GwtAbstractQuery<REPLY> {
  private static final long serialVersionUID = -4426932786071434013L;

  /**
   * Extends GwtAbstractQuery, not the OLAP engine base used by the schema commands.
   */
  protected GwtUserAbstractQuery() {
  }
}
