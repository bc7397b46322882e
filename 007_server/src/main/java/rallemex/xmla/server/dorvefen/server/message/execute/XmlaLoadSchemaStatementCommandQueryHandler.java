/*
 * Loads or reloads the schema named by the query context's schema factory file and reports the
 * lifecycle status with that file's loaded schema information. Execution builds load parameters
 * with offline mode OFF, the request's wait and cancel seconds and its keep-MDX-result-cache flag,
 * runs OlapLoadSchemaHelper, then reads the information for the same file. Prepare returns the
 * same response type with null status and information, with no engine call.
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
import rallemex.xmla.model.message.execute.XmlaLoadSchemaStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;

public class XmlaLoadSchemaStatementCommandQueryHandler extends
    XmlaManagementApiQueryHandler<XmlaLoadSchemaStatementCommandQuery> {

  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context,
      XmlaLoadSchemaStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    File schemaFactoryFile = context.getSchemaFactoryFile();
    // The request chooses whether cached MDX results are kept across the load; this is the only
    // extra argument compared with the load-from-XML handler.
    boolean keepMdxResultCache = request.isKeepMdxResultCache();
    // The eight-argument constructor is used because of that flag; the other arguments match the
    // load-from-XML handler.
    OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(
        schemaFactoryFile, false, request.getWaitS(), request.getCancelS(),
        OlapEngineOfflineMode.OFF, null, false, keepMdxResultCache);
    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(requestContext);
    OlapSchemaLifeCycleStatus status = helper.loadSchema(params);

    // Schema information is fetched after the load, for the same file, so it shows the state after
    // this attempt.
    OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
    OlapRuntimeContext rContext = requestContext.asRuntimeContext();
    OlapSchemaInformation info = olapEngine.getLoadedSchemaInformation(
        rContext, schemaFactoryFile);
    return createSchemaLifeCycleXmlaResponse(context, request, status, info);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      XmlaQueryContext context, XmlaLoadSchemaStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    // Prepare builds the lifecycle response without status or information, and no schema is
    // loaded.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }
}
