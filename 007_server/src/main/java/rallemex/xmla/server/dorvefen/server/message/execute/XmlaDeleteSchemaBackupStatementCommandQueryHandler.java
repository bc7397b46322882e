/*
 * Deletes the backups of a schema through the engine's backup manager and reports the outcome as
 * an XMLA execute response. doExecuteOlapEngineRequest passes the request's schema and timestamp
 * to deleteBackups and hands the returned M_DeleteBackupInfos to createXmlaResponse. That method
 * wraps the infos as a row set or an MDDataSet, depending on the request's actual format. The
 * prepare path builds the same kind of response from an empty M_DeleteBackupInfos, so no backup is
 * touched. createXmlaResponse is public and static and depends only on its arguments.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.cluster.master.backup.save.M_BackupManager;
import rallemex.dorvefen.cluster.master.backup.save.M_DeleteBackupInfos;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaDeleteSchemaBackupStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaDeleteSchemaBackupManagementMDDataSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaDeleteSchemaBackupManagementRowSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

public class XmlaDeleteSchemaBackupStatementCommandQueryHandler
  extends XmlaManagementApiQueryHandler<XmlaDeleteSchemaBackupStatementCommandQuery>
{
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest( XmlaQueryContext context,
                                                     XmlaDeleteSchemaBackupStatementCommandQuery request,
                                                     OlapEngineRequestContext requestContext )
  {
    OlapEngineRequestContext engineRequestContext = context.getOlapEngineRequestContext();
    
    // The manager is taken from the query context's engine request context through
    // getOrCreateBackupManager, not from the requestContext parameter.
    M_BackupManager backupManager = engineRequestContext.getOrCreateBackupManager();
    
    String schema = request.getSchema();
    String timestamp = request.getTimestamp();
    
    // Schema and timestamp are passed through unchanged; how they select backups is decided by the
    // backup manager.
    M_DeleteBackupInfos infos = backupManager.deleteBackups( schema, timestamp );
    
    return createXmlaResponse( context, request, infos );
  }
  
  
  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare( XmlaQueryContext context,
                                                               XmlaDeleteSchemaBackupStatementCommandQuery request,
                                                               OlapEngineRequestContext requestContext )
  {
    // An empty infos object gives prepare a response of the same type as execute without deleting
    // anything.
    M_DeleteBackupInfos infos = new M_DeleteBackupInfos();

    return createXmlaResponse( context, request, infos );
  }
  
  public static XmlaMdxResponse createXmlaResponse( XmlaQueryContext context, 
                                                    XmlaExecuteQuery request,
                                                    M_DeleteBackupInfos infos )
  {
    XmlaFormat format = request.getActualFormat();
    
    if ( format == XmlaFormat.Tabular )
    {
      IXmlaRowSet xmlaResult = new XmlaDeleteSchemaBackupManagementRowSet( infos );
      
      return new XmlaExecuteRowSetResponse( request.getSessionId(), request, xmlaResult );
    }

    if ( format == XmlaFormat.Multidimensional )
    {
      IXmlaMDDataSet xmlaResult = new XmlaDeleteSchemaBackupManagementMDDataSet( infos );
      
      return new XmlaExecuteMDDataSetResponse( request.getSessionId(), request, xmlaResult );
    }

    // Only Tabular and Multidimensional are handled; any other format, including null, ends in
    // this RuntimeException instead of a response.
    throw new RuntimeException( "internal error : unexpected XMLA response format [" + format + "]" );
  }
}
