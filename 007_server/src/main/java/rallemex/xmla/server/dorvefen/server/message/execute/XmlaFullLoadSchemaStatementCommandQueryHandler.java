/*
 * Handles a full schema load command. The execute path maps the request's offline mode to engine
 * load parameters and runs the load through OlapLoadSchemaHelper. It then reads back the engine's
 * information for the same factory file and wraps the status and information in a schema
 * life-cycle response. The prepare path builds the same kind of response with a null status and
 * null information, and never touches the engine.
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
import rallemex.xmla.model.message.execute.XmlaFullLoadSchemaStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaSchemaManagementStatementCommandQuery.OfflineMode;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.File;

public class XmlaFullLoadSchemaStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaFullLoadSchemaStatementCommandQuery> {

  @SuppressWarnings("RedundantSuppression")
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(
      final XmlaQueryContext context,
      final XmlaFullLoadSchemaStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    final File schemaFactoryFile = context.getSchemaFactoryFile();

    // Without a factory file there is nothing to load, so the request fails before any parameters
    // are built.
    if (schemaFactoryFile == null) {

      throw new RuntimeException("internal error : missing schema definition file");
    }

    final boolean forceBackupOn = request.isForceBackupOn();
    final OfflineMode offlineMode = request.getOfflineMode();
    final String offlineSnapshot = request.getOfflineSnapshot();

    final OlapEngineLoadSchemaParams params;

    // Each request mode maps one-to-one onto the engine mode, and a null mode is treated as OFF.
    // Only READ passes the offline snapshot; every other mode passes null. forceBackupOn is
    // honoured for OFF and READ only, while the three write modes always pass false.
    if (offlineMode == null || offlineMode == OfflineMode.OFF) {

      params = new OlapEngineLoadSchemaParams(schemaFactoryFile, true, request.getWaitS(), request.getCancelS(), OlapEngineOfflineMode.OFF, null, forceBackupOn);

    } else if (offlineMode == OfflineMode.WRITE) {

      params = new OlapEngineLoadSchemaParams(schemaFactoryFile, true, request.getWaitS(), request.getCancelS(), OlapEngineOfflineMode.WRITE, null, false);

    } else if (offlineMode == OfflineMode.WRITE_ZIP) {

      params = new OlapEngineLoadSchemaParams(schemaFactoryFile, true, request.getWaitS(), request.getCancelS(), OlapEngineOfflineMode.WRITE_ZIP, null, false);

    } else if (offlineMode == OfflineMode.WRITE_ONLY) {

      params = new OlapEngineLoadSchemaParams(schemaFactoryFile, true, request.getWaitS(), request.getCancelS(), OlapEngineOfflineMode.WRITE_ONLY, null, false);

    } else if (offlineMode == OfflineMode.READ) {

      params = new OlapEngineLoadSchemaParams(schemaFactoryFile, true, request.getWaitS(), request.getCancelS(), OlapEngineOfflineMode.READ, offlineSnapshot, forceBackupOn);

    } else {
      // Any OfflineMode value not listed above reaches this branch and fails the request.
      throw new RuntimeException("internal error : unsupported offline mode [" + offlineMode + "]");
    }

    final OlapLoadSchemaHelper helper = new OlapLoadSchemaHelper(requestContext);
    // The load runs first and the schema information is read afterwards for the same factory file,
    // so the response pairs this load's status with the engine's current view of that schema.
    final OlapSchemaLifeCycleStatus status = helper.loadSchema(params);

    final OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();
    final OlapRuntimeContext rContext = requestContext.asRuntimeContext();

    final OlapSchemaInformation info = olapEngine.getLoadedSchemaInformation(rContext, schemaFactoryFile);

    return createSchemaLifeCycleXmlaResponse(context, request, status, info);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      final XmlaQueryContext context,
      final XmlaFullLoadSchemaStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    // No load is performed while preparing, so both values passed to the response are null.
    final OlapSchemaInformation info = null;
    final OlapSchemaLifeCycleStatus status = null;

    return createSchemaLifeCycleXmlaResponse(context, request, status, info);
  }
}
