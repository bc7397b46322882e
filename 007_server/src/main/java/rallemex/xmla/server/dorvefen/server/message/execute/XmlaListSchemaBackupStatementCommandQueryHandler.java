/*
 * Lists schema backups for an XMLA management command. The execute path asks the backup manager
 * for backup entries filtered by the requested schema; the prepare path uses an empty list. Both
 * paths go through createXmlaResponse, which picks a rowset or a multidimensional response from
 * the request's actual format.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfo;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupManager;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaBackupStatementCommandQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaBackupManagementMDDataSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaBackupManagementRowSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

import java.util.ArrayList;
import java.util.List;

public class XmlaListSchemaBackupStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaListSchemaBackupStatementCommandQuery> {

  @SuppressWarnings("RedundantSuppression")
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(
      final XmlaQueryContext context,
      final XmlaListSchemaBackupStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    // The backup manager comes from the query context's engine request context, not from the
    // requestContext parameter.
    final OlapEngineRequestContext engineRequestContext = context.getOlapEngineRequestContext();
    final M_BackupManager backupManager = engineRequestContext.getOrCreateBackupManager();

    // The request's schema value is handed to the backup manager as the filter.
    final String filter = request.getSchema();

    final List<M_BackupInfo> backups = backupManager.getBackupInfos(filter);

    return createXmlaResponse(context, request, backups);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      final XmlaQueryContext context,
      final XmlaListSchemaBackupStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    // An empty list lets prepare return the same response type as execute, with no backup entries.
    final List<M_BackupInfo> backups = new ArrayList<>();

    return createXmlaResponse(context, request, backups);
  }

  /**
   * Tabular gives a rowset response and Multidimensional gives an MD dataset response. Any other
   * format, including null, fails the == checks and throws. Both responses reuse the request's
   * session id.
   */
  public static XmlaMdxResponse createXmlaResponse(final XmlaQueryContext context, final XmlaExecuteQuery request, final Iterable<M_BackupInfo> backups) {

    final XmlaFormat format = request.getActualFormat();

    if (format == XmlaFormat.Tabular) {

      final IXmlaRowSet xmlaResult = new XmlaListSchemaBackupManagementRowSet(backups);

      return new XmlaExecuteRowSetResponse(request.getSessionId(), request, xmlaResult);

    } else if (format == XmlaFormat.Multidimensional) {

      final IXmlaMDDataSet xmlaResult = new XmlaListSchemaBackupManagementMDDataSet(backups);

      return new XmlaExecuteMDDataSetResponse(request.getSessionId(), request, xmlaResult);

    } else {
      throw new RuntimeException("internal error : unexpected XMLA response format [" + format + "]");
    }
  }
}
