/*
 * Loads a schema from the schema factory file held by the query context, then reports the
 * lifecycle status together with the engine's information for that file. Execution builds load
 * parameters with offline mode OFF and the request's wait and cancel seconds, runs
 * OlapLoadSchemaHelper, and then reads the loaded schema information for the same file. Prepare
 * returns the lifecycle response with null status and information.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.xmla.model.message.execute.XmlaLoadSchemaFromXmlStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;

public class XmlaLoadSchemaFromXmlStatementCommandQueryHandler extends
    XmlaManagementApiQueryHandler<XmlaLoadSchemaFromXmlStatementCommandQuery> {

  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context,
      XmlaLoadSchemaFromXmlStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    // One file object feeds both the load parameters and the later information lookup, so the
    // status and the information describe the same schema.
    File schemaFactoryFile = context.getSchemaFactoryFile();
    // This is the seven-argument form; unlike the plain load-schema handler, it passes no
    // keep-MDX-result-cache flag.
    OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(
        schemaFactoryFile, false, request.getWaitS(), request.getCancelS(),
        OlapEngineOfflineMode.OFF, null, false);
    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(requestContext);
    OlapSchemaLifeCycleStatus status = helper.loadSchema(params);

    // Information is read only after loadSchema returns, so it shows the state that follows the
    // load attempt.
    OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
    OlapRuntimeContext rContext = requestContext.asRuntimeContext();
    OlapSchemaInformation info = olapEngine.getLoadedSchemaInformation(
        rContext, schemaFactoryFile);
    return createSchemaLifeCycleXmlaResponse(context, request, status, info);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      XmlaQueryContext context,
      XmlaLoadSchemaFromXmlStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    // Prepare produces the response shape with null status and null information and does not call
    // the helper.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }

}
