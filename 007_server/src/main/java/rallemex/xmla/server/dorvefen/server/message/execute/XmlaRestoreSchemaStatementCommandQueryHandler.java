/*
 * Restores a schema through the OLAP engine for an Execute request. Authorization adds a
 * backup-license test to the inherited check. Execution builds restore parameters from the request
 * and the context's schema definition file, then hands them to a restore helper. Both execution
 * and prepare answer through the shared schema life-cycle response builder, but prepare performs
 * no restore and sends no status.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationApplicationFeatureException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.olap.component.command.builtin.OlapEngineRestoreSchemaParams;
import rallemex.dorvefen.olap.component.command.builtin.OlapRestoreSchemaHelper;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.message.execute.XmlaRestoreSchemaStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;

/**
 * The XmlaRestoreSchemaStatementCommandQueryHandler class is responsible for processing
 * Execute requests to restore a schema to the OLAP engine.
 * It requires the backup feature to be licensed and generates the appropriate XML response.
 */
public class XmlaRestoreSchemaStatementCommandQueryHandler
  extends XmlaManagementApiQueryHandler<XmlaRestoreSchemaStatementCommandQuery> {
  @Override
  protected void assertRequestAuthorized(XmlaQueryContext context, OlapRoleApplicationPermissions permissions, XmlaRestoreSchemaStatementCommandQuery request) throws OlapRoleAuthorizationException {
    // The inherited check runs first, so the backup license is only consulted once the base
    // authorization has passed without throwing.
    super.assertRequestAuthorized(context, permissions, request);

    //  Require the backup feature to be licensed
    if (!context.isBackupLicensed()) {
      // The refusal names the server application and its backup feature, not the caller's role.
      throw new OlapRoleAuthorizationApplicationFeatureException("app.server", "app.server.backup");
    }
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context, XmlaRestoreSchemaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Retrieves the schema definition file
    File schemaFactoryFile = context.getSchemaFactoryFile();
    // A null file stops the request with a runtime exception before any parameters are built,
    // because the file is a required input to the restore.
    if (schemaFactoryFile == null) {
      throw new RuntimeException("internal error : missing schema definition file");
    }

    // The parameters combine whether this request context runs in a cluster with the request's
    // statement, schema name, timestamp, mode, wait and cancel values, plus the file resolved
    // above.
    OlapEngineRestoreSchemaParams params = new OlapEngineRestoreSchemaParams(requestContext.isInCluster(), request.getStatement(),
      schemaFactoryFile, request.getSchema(), request.getTimestamp(), request.getMode(), false, request.getWaitS(), request.getCancelS());

    //  Restore the schema
    OlapRestoreSchemaHelper helper = new OlapRestoreSchemaHelper(requestContext);
    // The helper works on the same request context, and its returned status is the only restore
    // outcome passed on to the response.
    OlapSchemaLifeCycleStatus status = helper.restoreSchema(params);

    // No loaded schema information is looked up after a restore, so null is passed and the
    // response carries the status alone.
    return createSchemaLifeCycleXmlaResponse(context, request, status, null);
  }

  /**
   * Prepare passes null for both status and information, so it needs no schema file and changes
   * nothing in the engine.
   */
  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaRestoreSchemaStatementCommandQuery request,
    OlapEngineRequestContext requestContext) {
    //  Prepare only builds a response without status nor schema information.
    return createSchemaLifeCycleXmlaResponse(context, request, null, null);
  }
}
