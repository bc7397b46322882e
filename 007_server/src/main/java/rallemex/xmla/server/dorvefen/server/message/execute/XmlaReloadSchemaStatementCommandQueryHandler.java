package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.xmla.model.message.execute.XmlaReloadSchemaStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;

/**
 * Handles XMLA command queries specifically for the schema reload operation.
 *
 * This handler processes Execute requests to reload a schema and returns
 * the appropriate XML response.
 */
public class XmlaReloadSchemaStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaReloadSchemaStatementCommandQuery> {
  /**
   * Reloads the schema from this context's definition file and reports the resulting status
   * together with the loaded schema information.
   */
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context, XmlaReloadSchemaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Retrieves the schema definition file
    File schemaFactoryFile = context.getSchemaFactoryFile();

    //  Force reload the schema
    OlapEngineLoadSchemaParams params = new OlapEngineLoadSchemaParams(schemaFactoryFile, false, request.getWaitS(), request.getCancelS(),
      OlapEngineOfflineMode.OFF, null, false);

    //  Load the schema
    OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(requestContext);
    // The schema information below is read after the load, so it reflects the reloaded schema.
    OlapSchemaLifeCycleStatus status = helper.loadSchema(params);

    //  Retrieves the schema information
    OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
    OlapRuntimeContext rContext = requestContext.asRuntimeContext();
    OlapSchemaInformation info = olapEngine.getLoadedSchemaInformation(rContext, schemaFactoryFile);

    return createSchemaLifeCycleXmlaResponse(context, request, status, info);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaReloadSchemaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Prepare only builds a response without status nor schema information.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }
}
