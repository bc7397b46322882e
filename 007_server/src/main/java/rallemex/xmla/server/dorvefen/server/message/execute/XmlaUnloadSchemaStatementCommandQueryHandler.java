package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLoadStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.message.execute.XmlaUnloadSchemaStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

/**
 * Handles Execute requests for unloading OLAP schemas.
 * This class processes requests to unload schema details and coordinates
 * the actions needed to complete the unload operation.
 */
public class XmlaUnloadSchemaStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaUnloadSchemaStatementCommandQuery> {
  /**
   * Unlike reload, this does not use the status returned by the helper. It always reports UNLOADED
   * for the requested schema name.
   */
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context, XmlaUnloadSchemaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    String schemaName = request.getSchema();

    //  Unload the schema
    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(context.getOlapEngineRequestContext());
    helper.unloadSchema(schemaName, request.getWaitS(), request.getCancelS());

    // The schema name is passed to the helper as given, without the null check done by the
    // partitions handler.
    return createSchemaLifeCycleXmlaResponse(context, request, new OlapSchemaLifeCycleStatus(schemaName, OlapSchemaLoadStatus.UNLOADED), null);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaUnloadSchemaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Prepare only builds a response without status nor schema information.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }
}
