/*
 * Loads one measure group of a cube through the OLAP engine and reports the resulting lifecycle
 * status. Execution packs the request's statement, schema, cube, measure group, and wait and
 * cancel seconds into load parameters and runs OlapLoadMeasureGroupsHelper. When the query context
 * names a schema factory file, it then asks the engine for that file's loaded schema information.
 * The inherited createSchemaLifeCycleXmlaResponse combines the status and the information, and the
 * prepare path passes null for both without calling the engine.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadMeasureGroupParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadMeasureGroupsHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.xmla.model.message.execute.XmlaLoadMeasureGroupStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;

public class XmlaLoadMeasureGroupStatementCommandQueryHandler extends
    XmlaManagementApiQueryHandler<XmlaLoadMeasureGroupStatementCommandQuery> {

  @Override
  protected void assertRequestAuthorized(XmlaQueryContext context,
      OlapRoleApplicationPermissions permissions,
      XmlaLoadMeasureGroupStatementCommandQuery request)
      throws OlapRoleAuthorizationException {
    // This only delegates to the base check, so this request needs exactly the base management
    // permissions; unlike partition loading, there is no licence check.
    super.assertRequestAuthorized(context, permissions, request);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context,
      XmlaLoadMeasureGroupStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    String schemaName = request.getSchema();
    // A null schema counts as an internal inconsistency rather than a client error, so it fails
    // before any parameters are built or the engine is called.
    if (schemaName == null) {
      // should have been found earlier
      throw new RuntimeException(
          "internal error: inconsistent usage of LOAD_MEASURE_GROUP XMLA request handler");
    }

    OlapEngineLoadMeasureGroupParams params = new OlapEngineLoadMeasureGroupParams(
        request.getStatement(), schemaName, request.getCubeName(),
        request.getMeasureGroupName(), request.getWaitS(), request.getCancelS());

    OlapLoadMeasureGroupsHelper helper = new OlapLoadMeasureGroupsHelper(
        requestContext);

    // The load runs before the schema information is read, so the information shows the state
    // after this load attempt.
    OlapSchemaLifeCycleStatus status = helper.loadMeasureGroup(params);

    // get the schema from the filename
    File schemaFactoryFile = context.getSchemaFactoryFile();
    OlapSchemaInformation info;
    // Without a schema factory file, the response still carries the load status but has null
    // schema information.
    if (schemaFactoryFile != null) {
      OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
      OlapRuntimeContext rContext = requestContext.asRuntimeContext();
      info = olapEngine.getLoadedSchemaInformation(rContext, schemaFactoryFile);
    } else {
      info = null;
    }

    return createSchemaLifeCycleXmlaResponse(context, request, status, info);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      XmlaQueryContext context,
      XmlaLoadMeasureGroupStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    // Prepare builds the response shape only, with a null status and null information, and no load
    // takes place.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }

}
