package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Unloads a schema.
 */
public class GwtUnloadSchemaQuery extends GwtAbstractOlapEngineQuery<GwtSchemaLifeCycleReply> {
  private static final long serialVersionUID = 536135921210L;

  private String schema;

  protected GwtUnloadSchemaQuery() {
  }

  public GwtUnloadSchemaQuery(String schema) {
    this.schema = schema;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "Unload Schema";
  }

  /**
   * True, like the other commands answering with GwtSchemaLifeCycleReply.
   */
  @Override
  public boolean isSchemaWrite() {
    return true;
  }

  /**
   * Null when built through the no-argument constructor.
   */
  @Nullable
  public String getSchema() {
    return schema;
  }
}
