package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Computes the statistics of a loaded schema.
 */
public class GwtRefreshSchemaStatisticsQuery extends GwtAbstractOlapEngineQuery<SchemaDetailsModel> {
  private static final long serialVersionUID = 3174243214371L;

  private String schema;

  protected GwtRefreshSchemaStatisticsQuery() {
  }

  public GwtRefreshSchemaStatisticsQuery(String schema) {
    this.schema = schema;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Refresh Schema Statistics";
  }

  /**
   * False: only statistics are computed, and the reply is a SchemaDetailsModel rather than a
   * life-cycle status.
   */
  @Override
  public boolean isSchemaWrite() {
    return false;
  }

  @Nullable
  public String getSchema() {
    return schema;
  }
}
