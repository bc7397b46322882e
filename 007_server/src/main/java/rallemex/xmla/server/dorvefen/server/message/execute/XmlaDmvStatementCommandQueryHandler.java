/*
 * Runs an XMLA DMV statement. The statement text is recorded on the request context and logged,
 * then parsed into an XmlaDmvStatement and executed against the query context. The resulting
 * discover response is returned as the execute answer. A JSQLParserException from parsing or
 * execution is logged together with the statement and rethrown as a RuntimeException carrying only
 * the parser's message. Prepare is not supported and always throws.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.execute.XmlaDmvStatementCommandQuery;
import rallemex.xmla.model.message.execute.XmlaStatementCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaOlapEngineQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.discover.XmlaDiscoverResponse;
import rallemex.xmla.server.dorvefen.server.message.execute.dmv.XmlaDmvStatement;

import net.sf.jsqlparser.JSQLParserException;

/**
 * XMLA DMV statement query handler.
 */
public class XmlaDmvStatementCommandQueryHandler 
extends XmlaOlapEngineQueryHandler<XmlaDmvStatementCommandQuery>
{
  @Override
  protected XmlaResponse executeOlapEngineRequest( 
      XmlaQueryContext context,
      XmlaDmvStatementCommandQuery request,
      OlapEngineRequestContext requestContext )
  {
    logXmlaRequestInformation( request );

    String statement = request.getStatement();
    
    // The statement is registered as a detail labelled "XMLA DMV" with its schema before parsing,
    // so it is recorded even when parsing fails.
    requestContext.onMdxDetailAdded( "XMLA DMV", request.getSchema(), statement );
    OlapLoggers.XMLA_REQUEST.info( "DMV statement : " + statement );
    
    try
    {
      XmlaDmvStatement dmv = XmlaDmvStatement.fromRequest( request );
      
      XmlaDiscoverResponse response = dmv.execute( context );
      
      return response;
    }
    catch( JSQLParserException ex )
    {
      OlapLoggers.XMLA_REQUEST.error( "XMLA DMV statement error : " + statement, ex );
      
      // Only the message travels on, because the parser exception is not attached as the cause;
      // its stack trace appears only in the error log above.
      throw new RuntimeException( ex.getMessage() );
    }
  }
  
  
  /**
   * Debug-only dump of the request properties and statement text; it returns at once otherwise, so
   * the property loop runs only with debug logging on.
   */
  private void logXmlaRequestInformation( XmlaStatementCommandQuery request )
  {
    if ( !LOGGER.isDebugEnabled() )
    {
      return;
    }
    LOGGER.debug( "XMLA : executing Execute" );
    for (XmlaProperty property : request.getProperties())
    {
        LOGGER.debug( "   P : " + property );
    }
    LOGGER.debug( " DMV : " + request.getStatement() );
  }
  
  
  @Override
  protected XmlaResponse executeOlapEngineRequestForPrepare(
      XmlaQueryContext context,
      XmlaDmvStatementCommandQuery request,
      OlapEngineRequestContext requestContext )
  {
    throw new RuntimeException( "internal error : execute DMV prepare not implemented" );
  }

}
