/*
 * Loads selected table partitions of a schema through the OLAP engine, gated by licensing as well
 * as by role permissions. Authorization first runs the base permission check, then requires both
 * facts partitioning and table partitioning to be licensed. Execution converts each XMLA
 * table-partition entry to the engine's parameter type and bundles the list with the statement,
 * schema, data source, wait and cancel seconds, and the continue-backup-on-error flag. It then
 * runs OlapLoadPartitionsHelper and reads loaded schema information if the context has a schema
 * factory file. Prepare returns the lifecycle response with null status and information.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadPartitionsParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineLoadTablePartitionsParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapLoadPartitionsHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformation;
import rallemex.xmla.model.message.execute.XmlaLoadPartitionsStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaLoadTablePartitionsParams;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XmlaLoadPartitionsStatementCommandQueryHandler extends
    XmlaManagementApiQueryHandler<XmlaLoadPartitionsStatementCommandQuery> {

  @Override
  protected void assertRequestAuthorized(XmlaQueryContext context,
      OlapRoleApplicationPermissions permissions,
      XmlaLoadPartitionsStatementCommandQuery request)
      throws OlapRoleAuthorizationException {
    // The base check runs first, so when both the role and the licence would reject the request,
    // the base check's exception is the one thrown.
    super.assertRequestAuthorized(context, permissions, request);
    // Both licences must hold; with only one, or neither, the method falls through to the feature
    // exception for the partitions management API.
    if (context.isFactsPartitioningLicensed()
        && context.isTablePartitioningLicensed())
      // users entitled to load partitions
      return;

    // not allowed if the app is not licensed for facts partitioning and
    // table partitioning
    throw new OlapRoleAuthorizationApplicationFeatureException(
        "app.server", "app.server.managementApi.partitions");
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context,
      XmlaLoadPartitionsStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    String schemaName = request.getSchema();
    // A null schema is an internal error, raised before any partition entries are converted or the
    // engine is called.
    if (schemaName == null) {
      // should have been found earlier
      throw new RuntimeException(
          "internal error: inconsistent usage of LOAD_PARTITIONS XMLA request handler");
    }

    // Entries map one to one and in order: each XMLA entry becomes an engine entry with its table
    // name, partitionsAsRange value and partition list, and an empty request list gives an empty
    // engine list.
    List<XmlaLoadTablePartitionsParams> partitions = request.getPartitions();
    List<OlapEngineLoadTablePartitionsParams> ePartitions = new ArrayList<OlapEngineLoadTablePartitionsParams>();
    for (XmlaLoadTablePartitionsParams partition : partitions) {
      ePartitions.add(new OlapEngineLoadTablePartitionsParams(
          partition.tableName, partition.partitionsAsRange,
          partition.partitions));
    }
    OlapEngineLoadPartitionsParams params = new OlapEngineLoadPartitionsParams(
        request.getStatement(), schemaName, request.getDataSourceName(),
        ePartitions, request.getWaitS(), request.getCancelS(),
        request.isContinueBackupOnError());

    OlapLoadPartitionsHelper helper = new OlapLoadPartitionsHelper(
        requestContext);
    // The load completes before the schema information is read, so the response shows the state
    // after the load attempt.
    OlapSchemaLifeCycleStatus status = helper.loadPartitions(params);

    // get the schema from the filename
    File schemaFactoryFile = context.getSchemaFactoryFile();
    OlapSchemaInformation info;
    // Without a schema factory file, the status is returned with null information.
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
      XmlaLoadPartitionsStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    // Prepare builds the response with null status and null information and does not call the
    // helper.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }

}
