/*
 * Multidimensional Execute response that also carries a schema life-cycle status, which may be
 * null. getSchemaLifeCycleStatus returns the stored status, and the XML output is inherited from
 * XmlaExecuteMDDataSetResponse.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;

import org.jetbrains.annotations.Nullable;

public class XmlaExecuteSchemaLifeSchemaMDDataSetResponse extends XmlaExecuteMDDataSetResponse {

  private final @Nullable OlapSchemaLifeCycleStatus status;

  public XmlaExecuteSchemaLifeSchemaMDDataSetResponse(
      final @Nullable String sessionId,
      final XmlaExecuteQuery payload,
      final IXmlaMDDataSet result,
      final @Nullable OlapSchemaLifeCycleStatus status) {

    super(sessionId, payload, result);

    this.status = status;
  }

  @Override
  public OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus() {
    return status;
  }
}
