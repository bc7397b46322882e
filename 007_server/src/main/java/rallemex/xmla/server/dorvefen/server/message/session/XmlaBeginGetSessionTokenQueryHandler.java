/*
 * Answers a BeginGetSessionToken request with an empty execute response and refuses the request in
 * Prepare mode.
 */
package rallemex.xmla.server.dorvefen.server.message.session;

import rallemex.xmla.model.message.session.XmlaBeginGetSessionTokenQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

public
class XmlaBeginGetSessionTokenQueryHandler extends XmlaQueryHandler<XmlaBeginGetSessionTokenQuery> {
  protected
  XmlaResponse doHandle(XmlaQueryContext context, XmlaBeginGetSessionTokenQuery pRequest) {
    // The guard skips building the log message when debug output is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("XMLA : executing BeginGetSessionToken");
    }

    return new XmlaBeginGetSessionTokenResponse();
  }

  protected
  XmlaResponse doHandleForPrepare(XmlaQueryContext context, XmlaBeginGetSessionTokenQuery pRequest) {
    // Prepare mode fails with an unchecked exception instead of returning an empty response, so
    // the caller sees the request fail.
    throw new RuntimeException("internal error : ExecutionMode=Prepare not supported for BeginGetSessionToken");
  }
}
