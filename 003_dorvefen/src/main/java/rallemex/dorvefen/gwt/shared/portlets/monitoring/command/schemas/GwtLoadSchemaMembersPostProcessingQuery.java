package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the members post-processing of a loaded schema.
 */
public class GwtLoadSchemaMembersPostProcessingQuery extends GwtAbstractOlapEngineQuery<GwtInfo> {
  private static final long serialVersionUID = 22210290626991L;

  private String schema;
  private boolean loadMonitoring;

  protected GwtLoadSchemaMembersPostProcessingQuery() {
  }

  /**
   * schema names a loaded schema, not a definition file; loadMonitoring is only carried to the
   * server.
   */
  public GwtLoadSchemaMembersPostProcessingQuery(String schema, boolean loadMonitoring) {
    this.schema = schema;
    this.loadMonitoring = loadMonitoring;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Load Schema Members Post Processing";
  }

  /**
   * False, matching the MDX result cache post-processing query, which takes the same arguments.
   */
  @Override
  public boolean isSchemaWrite() {
    return false;
  }

  @Nullable
  public String getSchema() {
    return schema;
  }

  public boolean isLoadMonitoring() {
    return loadMonitoring;
  }
}
