/*
 * Rowset Execute response that also carries a schema life-cycle status, which may be null. The
 * status is exposed through the overridden getSchemaLifeCycleStatus, and all serialization is
 * inherited unchanged.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;

import org.jetbrains.annotations.Nullable;

public class XmlaExecuteSchemaLifeCycleRowSetResponse extends XmlaExecuteRowSetResponse {

  /**
   * Set once in the constructor; null is passed by the prepare path of the full-load handler.
   */
  private final @Nullable OlapSchemaLifeCycleStatus status;

  public XmlaExecuteSchemaLifeCycleRowSetResponse(
      final @Nullable String sessionId,
      final XmlaExecuteQuery payload,
      final IXmlaRowSet result,
      final @Nullable OlapSchemaLifeCycleStatus status) {

    super(sessionId, payload, result);

    this.status = status;
  }

  @Override
  public @Nullable OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus() {
    return status;
  }
}
