package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the MDX result cache post-processing of a loaded schema.
 */
public class GwtLoadSchemaMdxResultCachePostProcessingQuery extends GwtAbstractOlapEngineQuery<GwtInfo> {
  private static final long serialVersionUID = 487717819146L;

  private String schema;
  private boolean loadMonitoring;

  protected GwtLoadSchemaMdxResultCachePostProcessingQuery() {
  }

  /**
   * loadMonitoring is only carried to the server; nothing in this class reads it.
   */
  public GwtLoadSchemaMdxResultCachePostProcessingQuery(String schema, boolean loadMonitoring) {
    this.schema = schema;
    this.loadMonitoring = loadMonitoring;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Load Schema MDX Result Cache Post Processing";
  }

  /**
   * False: this works on an already loaded schema named by schema, not on a definition file.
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
