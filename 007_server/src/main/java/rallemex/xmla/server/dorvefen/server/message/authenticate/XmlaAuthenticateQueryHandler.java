/*
 * Handles an XMLA Authenticate query by throwing a RuntimeException on both the normal and the
 * prepare path, so neither path ever returns an XmlaResponse.
 */
package rallemex.xmla.server.dorvefen.server.message.authenticate;

import rallemex.xmla.model.message.authenticate.XmlaAuthenticateQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

/**
 * Authenticate query handler
 */
public class XmlaAuthenticateQueryHandler extends XmlaQueryHandler<XmlaAuthenticateQuery> {

    @Override
    protected XmlaResponse doHandle(XmlaQueryContext context, XmlaAuthenticateQuery request) {
        throw new RuntimeException("XMLA Authenticate request not implemented");
    }

    /**
     * The prepare path ends the same way, so either entry point gives the caller the exception
     * instead of a response.
     */
    @Override
    protected XmlaResponse doHandleForPrepare(XmlaQueryContext context, XmlaAuthenticateQuery request) {
        throw new RuntimeException("XMLA Authenticate request not implemented");
    }
}
