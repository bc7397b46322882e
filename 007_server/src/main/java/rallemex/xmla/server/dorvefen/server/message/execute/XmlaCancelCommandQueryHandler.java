/*
 * Handles the XMLA Execute Cancel command by asking the request status manager to cancel the
 * active requests of the caller's session, except the cancel request itself. The session is looked
 * up through the XMLA engine by the request's session id, and an unknown session is only logged at
 * debug level. Both the normal and the prepare path answer with an empty execute response, so the
 * reply does not say how many requests were cancelled.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.execute.XmlaCancelCommandQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQuerySessionContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import java.util.Set;

/**
 * Implements XMLA Execute Cancel command handler.
 */
public class XmlaCancelCommandQueryHandler 
extends XmlaQueryHandler<XmlaCancelCommandQuery>
{
  @Override
  protected XmlaResponse doHandle( XmlaQueryContext context,
                                   XmlaCancelCommandQuery request )
  {
    if( LOGGER.isDebugEnabled() )
    {
      LOGGER.debug( "XMLA : executing Execute<CANCEL>" );

      for (XmlaProperty property : request.getProperties()) {
        LOGGER.debug("   P : " + property);
      }
    }
    
    // Ask for cancelling any active request of this session, except the cancel request itself.

    XmlaServerProxy xmlaEngine = context.getXmlaEngine();
    
    String sessionId = request.getSessionId();
    
    // A null session means the id is unknown to the engine; that case cancels nothing and still
    // returns the empty response.
    XmlaQuerySessionContext xmlaSession = xmlaEngine.getSession( sessionId );

    if ( xmlaSession != null )
    {
      Set<String> uuids = xmlaSession.getActiveRequests();
      
      DorveFenRequestStatusManager requestStatusManager = context.getRequestStatusManager();
      
      for( String uuid : uuids )
      {
        // The cancel request can itself appear among the session's active requests, so its own
        // client UUID is skipped; otherwise the command would cancel itself.
        if ( !uuid.equals( request.getClientUUID() ) )
        {
          requestStatusManager.cancelRequest( uuid );
        }
      }
    }
    else 
    {
      if ( LOGGER.isDebugEnabled() )
      {
          LOGGER.debug( "XMLA : CANCEL *** cannot *** be processed - missing session [" + sessionId + "]" );
      }
    }

    return new XmlaEmptyExecuteResponse( request.getSessionId(), request );
  }
  
  
  @Override
  protected XmlaResponse doHandleForPrepare( XmlaQueryContext context,
                                             XmlaCancelCommandQuery request )
  {
    // Prepare cancels nothing and only returns the empty response.
    return new XmlaEmptyExecuteResponse( request.getSessionId(), request );
  }
}
