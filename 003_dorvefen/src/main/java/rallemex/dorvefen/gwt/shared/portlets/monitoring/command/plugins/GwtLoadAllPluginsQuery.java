package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.plugins;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.common.GwtMonitoringQueryStatus;

/**
 * Loads the plugins of the server (start-up).
 */
public class GwtLoadAllPluginsQuery extends GwtAbstractOlapEngineQuery<GwtMonitoringQueryStatus> {
  private static final long serialVersionUID = -3301788474221539641L;

  /**
   * Carries no fields: the command needs no argument and its reply is only a success flag.
   */
  public GwtLoadAllPluginsQuery() {
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Load All Plugins";
  }
}
