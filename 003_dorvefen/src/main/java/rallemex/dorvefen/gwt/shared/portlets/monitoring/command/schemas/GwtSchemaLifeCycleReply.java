package rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import org.jetbrains.annotations.Nullable;

/**
 * The status of a schema after a life-cycle command.
 */
public class GwtSchemaLifeCycleReply implements GwtInfo {
  private static final long serialVersionUID = -1561095082330870331L;

  private String schema;
  private GwtSchemaLoadStatus status;
  /**
   * The only nullable field; status can hold an error value while error stays null.
   */
  @Nullable
  private String error;

  protected GwtSchemaLifeCycleReply() {
  }

  /**
   * Delegates with a null error; use the three-argument form to report one.
   */
  public GwtSchemaLifeCycleReply(String schema, GwtSchemaLoadStatus status) {
    this(schema, status, null);
  }

  public GwtSchemaLifeCycleReply(String schema, GwtSchemaLoadStatus status, @Nullable String error) {
    this.schema = schema;
    this.status = status;
    this.error = error;
  }

  public String getSchema() {
    return schema;
  }

  public GwtSchemaLoadStatus getStatus() {
    return status;
  }

  @Nullable
  public String getError() {
    return error;
  }
}
