/*
 * Handles BeginSession by taking the XMLA session context already attached to the query context
 * and returning that context's session ID. When the context holds an HTTP session, the XMLA
 * session ID is stored on it under "dorveFenServer.xmlaSessionContext".
 * XmlaEndSessionQueryHandler.closeSession removes that same attribute before it invalidates the
 * HTTP session.
 */
package rallemex.xmla.server.dorvefen.server.message.session;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.xmla.model.message.session.XmlaBeginSessionQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQuerySessionContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import javax.servlet.http.HttpSession;

public
class XmlaBeginSessionQueryHandler extends XmlaQueryHandler<XmlaBeginSessionQuery> {
  protected
  XmlaResponse doHandle(XmlaQueryContext context, XmlaBeginSessionQuery pRequest) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("XMLA : executing BeginSession");
    }
    XmlaQuerySessionContext sessionContext = context.getXmlaQuerySessionContext();
    // This handler creates no session, so a missing context means the request reached it without
    // one, and that is reported as a programming error.
    if (sessionContext == null) {
      throw new CdProgrammingException("internal error: missing XMLA session");
    }
    HttpSession httpSession = sessionContext.getHttpSession();
    // Without an HTTP session the XMLA session ID is still returned, just not bound.
    if (httpSession != null) {
      if (OlapLoggers.SESSIONS.isInfoEnabled()) {
        OlapLoggers.SESSIONS.info(
          "[session] XMLA session bound to HTTP session " +
            "[ session-context:" + sessionContext.getSessionId() +
            " / http-session:" + httpSession.getId() +
            " ]"
        );
      }
      httpSession.setAttribute("dorveFenServer.xmlaSessionContext", sessionContext.getSessionId());
    }
    return new XmlaBeginSessionResponse(sessionContext.getSessionId());
  }

  protected
  XmlaResponse doHandleForPrepare(XmlaQueryContext context, XmlaBeginSessionQuery pRequest) {
    throw new RuntimeException("internal error : ExecutionMode=Prepare not supported for BeginSession");
  }
}
