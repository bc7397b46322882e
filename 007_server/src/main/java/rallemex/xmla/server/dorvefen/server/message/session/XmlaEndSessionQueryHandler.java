/*
 * Handles EndSession by asking the XMLA engine to close the session named in the request, then
 * echoing that ID in the response. The static closeSession holds the teardown, so other code can
 * call it too. When the engine returns the closed context and that context is bound to an HTTP
 * session, closeSession removes the attribute set by XmlaBeginSessionQueryHandler and invalidates
 * the HTTP session.
 */
package rallemex.xmla.server.dorvefen.server.message.session;

import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.xmla.model.message.session.XmlaEndSessionQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQuerySessionContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaServerProxy;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public
class XmlaEndSessionQueryHandler extends XmlaQueryHandler<XmlaEndSessionQuery> {
  protected
  XmlaResponse doHandle(XmlaQueryContext context, XmlaEndSessionQuery pRequest) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("XMLA : executing EndSession [" + pRequest.getSessionId() + "]");
    }

    XmlaServerProxy xmlaEngine = context.getXmlaEngine();

    XmlaEndSessionQueryHandler.closeSession(xmlaEngine, pRequest.getSessionId());

    // The ID is echoed even when the engine found no session to close.
    return new XmlaEndSessionResponse(pRequest.getSessionId());
  }

  protected
  XmlaResponse doHandleForPrepare(XmlaQueryContext context, XmlaEndSessionQuery pRequest) {
    throw new RuntimeException("internal error : ExecutionMode=Prepare not supported for EndSession");
  }

  public static
  void closeSession(XmlaServerProxy xmlaEngine, @Nullable String pSessionId) {
    XmlaQuerySessionContext destroyedSession = xmlaEngine.closeSession(pSessionId);
    // A null result means nothing was closed, so no HTTP session is touched.
    if (destroyedSession != null) {
      HttpSession httpSession = destroyedSession.getHttpSession();
      if (httpSession != null) {
        if (OlapLoggers.SESSIONS.isInfoEnabled()) {
          OlapLoggers.SESSIONS.info(
            "[session] XMLA session is invalidating its bound HTTP session " +
              "[ " + destroyedSession.getSessionId() +
              " / " + httpSession.getId() + " ]"
          );
        }
        // Removal must come before invalidate, because the servlet API rejects attribute calls on
        // an invalidated session.
        httpSession.removeAttribute("dorveFenServer.xmlaSessionContext");
        httpSession.invalidate();
      }
    }
  }
}
