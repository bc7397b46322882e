/*
 * Shared entry for XMLA queries run against the OLAP engine. Both the normal and the prepare entry
 * points lead to doHandleX. It registers the request's client UUID as active in the session
 * context when one exists, dispatches on the request's own execution mode to one of two subclass
 * hooks, and unregisters the UUID afterwards.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQuerySessionContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

public abstract class XmlaOlapEngineQueryHandler<T extends XmlaQuery> extends XmlaQueryHandler<T> {

    @Override
    protected final XmlaResponse doHandle(XmlaQueryContext xmlaRequestContext, T request) {
        return doHandleX(xmlaRequestContext, request);
    }

    @Override
    protected final XmlaResponse doHandleForPrepare(XmlaQueryContext xmlaRequestContext, T request) {
        return doHandleX(xmlaRequestContext, request);
    }

    /**
     * The branch follows request.isExecutionModePrepare(), not the entry point, so
     * doHandleForPrepare given a request that is not in prepare mode still runs
     * executeOlapEngineRequest.
     */
    private XmlaResponse doHandleX(XmlaQueryContext xmlaRequestContext, T request) {
        final XmlaQuerySessionContext sessionContext = xmlaRequestContext.getXmlaQuerySessionContext();
        OlapEngineRequestContext olapEngineRequestContext = xmlaRequestContext.getOlapEngineRequestContext();

        try {
            // The session context may be null; in that case no active-request tracking is done.
            if (sessionContext != null) {
                sessionContext.addActiveRequest(request.getClientUUID());
            }
            XmlaResponse result;
            if (!request.isExecutionModePrepare()) { // Execute the request
                result = this.executeOlapEngineRequest(xmlaRequestContext, request, olapEngineRequestContext);
            } else { // Execute the prepare command
                result = this.executeOlapEngineRequestForPrepare(xmlaRequestContext, request, olapEngineRequestContext);
            }
            return result;
        } finally {
            if (sessionContext != null) {
                sessionContext.removeActiveRequest(request.getClientUUID());
            }
        }
    }

    /**
     * Subclass hooks receive the engine request context already taken from the query context.
     */
    protected abstract XmlaResponse executeOlapEngineRequest(XmlaQueryContext xmlaRequestContext, T request, OlapEngineRequestContext olapEngineRequestContext);

    protected abstract XmlaResponse executeOlapEngineRequestForPrepare(XmlaQueryContext xmlaRequestContext, T request, OlapEngineRequestContext olapEngineRequestContext);
}
