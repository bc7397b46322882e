/*
 * Answers an XMLA Discover request. The row-set definition is looked up by request type, and the
 * rows come from XmlaDiscoverRequestMethodCallers. Unless the type is in a fixed pass-through
 * list, the rows are narrowed by the request's restrictions and then wrapped in an
 * XmlaDiscoverResponse. The prepare path looks up the same definition but returns it with an empty
 * row list, so the response carries the schema and no data.
 */
package rallemex.xmla.server.dorvefen.server.message.discover;

import rallemex.common.collection.CdArrays;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaRestriction;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.server.dorvefen.rowset.IXmlaDiscoverRowColumn;
import rallemex.xmla.server.dorvefen.rowset.XmlaDiscoverRowSet;
import rallemex.xmla.server.dorvefen.rowset.XmlaDiscoverRowSetFactory;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaOlapEngineQueryHandler;

import java.util.ArrayList;
import java.util.List;

public class XmlaDiscoverQueryHandler extends XmlaOlapEngineQueryHandler<XmlaDiscoverQuery> {
    /**
     * Fetches the raw rows for the request type and passes them through filter. A type with no
     * registered caller throws from getDiscoverAnswer before any filtering happens.
     */
    private static List<IXmlaDiscover> discover(XmlaQueryContext context, XmlaDiscoverQuery request, XmlaDiscoverRowSet rowSetDef) {
        List<? extends IXmlaDiscover> rowSetData = XmlaDiscoverRequestMethodCallers.getDiscoverAnswer(context, request);
        return filter(request, rowSetDef, rowSetData);
    }

    /**
     * Builds a fresh list, so the response never holds the list returned by the engine method.
     */
    private static List<IXmlaDiscover> filter(XmlaDiscoverQuery discover, XmlaDiscoverRowSet rowSetDef, List<? extends IXmlaDiscover> rowSetData) {
        List<IXmlaDiscover> filtered = new ArrayList<>();

        // Request types whose rows are passed through unchanged. Their restrictions are not
        // applied here.
        String[] notFiltered = new String[]{
            "DISCOVER_PROPERTIES",

            "MDSCHEMA_CUBES",

            "MDSCHEMA_PROPERTIES",
            "MDSCHEMA_MEMBERS",
            "MDSCHEMA_ACTIONS"
        };

        // A type in the list keeps every row in engine order; any other type goes through the
        // restriction loop.
        if(CdArrays.contains(discover.getRequestType(), notFiltered)) {
            filtered.addAll(rowSetData);
        }
        else{
            applyFilter(discover, rowSetDef, rowSetData, filtered);
        }

        return filtered;
    }

    /**
     * Appends to filtered instead of returning a list. A row is dropped as soon as a restriction
     * resolves to a column of rowSetDef and that column reports a match for the row. Restrictions
     * with no column in the row set are ignored. Example: with restriction A (column found,
     * matches) and B (no column), a row is dropped at A, and B is never looked at.
     */
    private static void applyFilter(XmlaDiscoverQuery discover, XmlaDiscoverRowSet rowSetDef, List<? extends IXmlaDiscover> rowSetData, List<IXmlaDiscover> filtered) {
        List<XmlaRestriction> restrictions = discover.getRestrictions();

        if(!restrictions.isEmpty()) {
            // @todo optimization, only filter when method not filtered already
            for (IXmlaDiscover row : rowSetData) {
                boolean add = true;

                for (XmlaRestriction restriction : restrictions) {
                    IXmlaDiscoverRowColumn col = rowSetDef.getColumn(restriction);
                    String restrictionValue = restriction.getValue();

                    if(col != null && col.restrictionMatches(row, restrictionValue)) {
                        add = false;// exclude
                        break;
                    }
                }

                if (add) {
                    filtered.add(row);
                }
            }
        }
        else{
            // With no restrictions, every row is kept in its original order.
            filtered.addAll(rowSetData);
        }
    }

    @Override
    protected XmlaDiscoverResponse executeOlapEngineRequest(XmlaQueryContext context, XmlaDiscoverQuery request,
                                                            OlapEngineRequestContext requestContext){
        context.getXmlaCaller();
        String requestType = request.getRequestType();

        // The guard means the property and restriction lists are walked only when debug output is
        // on.
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("XMLA : executing Discover ["+requestType+"]");

            for (XmlaProperty property : request.getProperties()) {
                LOGGER.debug("   P : "+property);
            }
            for (XmlaRestriction restriction : request.getRestrictions()) {
                LOGGER.debug("   R : "+restriction);
            }
        }

        // This definition drives both the per-restriction column lookup in filtering and the
        // schema and row output of the response.
        XmlaDiscoverRowSet rowSetDef = XmlaDiscoverRowSetFactory.getExisting(request.getRequestType());
        List<IXmlaDiscover> filtered = discover(context, request, rowSetDef);
        return new XmlaDiscoverResponse(request.getSessionId(), request, rowSetDef, filtered);
    }

    @Override
    protected XmlaResponse executeOlapEngineRequestForPrepare(XmlaQueryContext context, XmlaDiscoverQuery request,
                                                              OlapEngineRequestContext requestContext) {
        // Prepare returns the row-set definition with no rows and never calls the engine.
        XmlaDiscoverRowSet rowSetDef = XmlaDiscoverRowSetFactory.getExisting(request.getRequestType());
        return new XmlaDiscoverResponse(request.getSessionId(), request, rowSetDef, new ArrayList<>());
    }
}
