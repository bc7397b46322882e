/*
 * Unloads partitions of a named schema for an Execute request. Authorization extends the inherited
 * check with two partitioning license tests. Execution first validates the schema name, then packs
 * the request's data source, table, partition list, range flag, wait and cancel values into
 * parameters for an unload helper. After the unload, it looks up the loaded schema information
 * when the context has a schema definition file, so the response can carry it with the returned
 * status. Prepare builds the response with neither.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineUnloadPartitionsParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapUnloadPartitionsHelper;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.xmla.model.message.execute.XmlaUnloadPartitionsStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;

/**
 * Handles XML for Analysis (XMLA) Execute requests for unloading schema partitions.
 * This class is responsible for processing unload partitions commands, performing necessary
 * authorization checks, and generating appropriate responses based on the outcome of the operation.
 */
public class XmlaUnloadPartitionsStatementCommandQueryHandler
  extends XmlaManagementApiQueryHandler<XmlaUnloadPartitionsStatementCommandQuery> {
  @Override
  protected void assertRequestAuthorized(XmlaQueryContext context, OlapRoleApplicationPermissions permissions, XmlaUnloadPartitionsStatementCommandQuery request) throws OlapRoleAuthorizationException {
    // The inherited check runs first; the partitioning licenses are only tested if it passes
    // without throwing.
    super.assertRequestAuthorized(context, permissions, request);

    // Need both facts & table partitioning
    if (!context.isFactsPartitioningLicensed() || !context.isTablePartitioningLicensed()) {
      // The refusal names the management API partitions feature, not the particular license that
      // is missing.
      throw new OlapRoleAuthorizationApplicationFeatureException("app.server", "app.server.managementApi.partitions");
    }
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context, XmlaUnloadPartitionsStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    String schemaName = request.getSchema();
    // A missing schema name throws before the helper is created, so no partitions are touched.
    if (schemaName == null) {
      throw new RuntimeException("internal error: inconsistent usage of UNLOAD_PARTITIONS XMLA request handler");
    }

    // The range flag tells the helper how to read the partitions value, as a range or as
    // individual partitions.
    OlapEngineUnloadPartitionsParams params = new OlapEngineUnloadPartitionsParams(request.getStatement(), schemaName, request.getDataSourceName(),
      request.getDataTableName(), request.isPartitionsAsRange(), request.getPartitions(), request.getWaitS(), request.getCancelS());

    //  Unload the partitions
    OlapUnloadPartitionsHelper helper = new OlapUnloadPartitionsHelper(requestContext);
    // The returned status is passed straight into the response below.
    OlapSchemaLifeCycleStatus status = helper.unloadPartitions(params);

    //  Retrieves the schema factory file
    File schemaFactoryFile = context.getSchemaFactoryFile();

    //  We retrieve the schema info
    OlapSchemaInformation info = null;
    // Unlike a missing schema name, a missing file is not an error: info stays null and the
    // response is built without schema information.
    if (schemaFactoryFile != null) {
      OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
      OlapRuntimeContext rContext = requestContext.asRuntimeContext();
      // This lookup runs after the unload on the same request context, so it reports the schema
      // state as the unload left it.
      info = olapEngine.getLoadedSchemaInformation(rContext, schemaFactoryFile);
    }

    // The response combines the unload status with the schema information, or null when no file
    // was available.
    return createSchemaLifeCycleXmlaResponse(context, request, status, info);
  }

  /**
   * Prepare passes null for both status and information, so no partitions are unloaded and no
   * schema is looked up.
   */
  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaUnloadPartitionsStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Prepare only builds a response without status nor schema information.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }
}
