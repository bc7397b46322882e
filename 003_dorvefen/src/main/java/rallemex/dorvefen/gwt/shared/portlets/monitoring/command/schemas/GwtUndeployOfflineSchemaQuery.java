package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.common.GwtMonitoringQueryStatus;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes an offline snapshot of a schema.
 */
public class GwtUndeployOfflineSchemaQuery extends GwtAbstractOlapEngineQuery<GwtMonitoringQueryStatus> {
  private static final long serialVersionUID = 145232169226686L;

  private String offlineSnapshot;

  protected GwtUndeployOfflineSchemaQuery() {
  }

  public GwtUndeployOfflineSchemaQuery(String offlineSnapshot) {
    this.offlineSnapshot = offlineSnapshot;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Undeploy Offline Schema";
  }

  /**
   * False even though a snapshot is deleted; the reply is a success flag, not a life-cycle status.
   */
  @Override
  public boolean isSchemaWrite() {
    return false;
  }

  @Nullable
  public String getOfflineSnapshot() {
    return offlineSnapshot;
  }
}
