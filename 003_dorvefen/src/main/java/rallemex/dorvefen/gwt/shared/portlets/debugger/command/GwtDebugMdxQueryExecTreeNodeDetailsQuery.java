package rallemex.dorvefen.gwt.shared.portlets.debugger.command;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtAbstractOlapEngineQuery;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeNodeDetails;

/**
 * The details of a node of the execution tree of the latest debugged MDX query.
 */
public class GwtDebugMdxQueryExecTreeNodeDetailsQuery extends GwtAbstractOlapEngineQuery<DebugMdxQueryExecTreeNodeDetails> {
    private static final long serialVersionUID = -3117470946532707416L;

    private String schema;
    private String queryId;
    private GwtLazyTreePathTreeNodeIdentifier nodeId;

    /**
     * Kept for GWT serialization; it leaves schema, queryId and nodeId null until deserialization
     * fills them.
     */
    protected GwtDebugMdxQueryExecTreeNodeDetailsQuery() {
    }

    /**
     * No argument is checked here; null values travel to the server as given.
     */
    public GwtDebugMdxQueryExecTreeNodeDetailsQuery(String schema, String queryId, GwtLazyTreePathTreeNodeIdentifier nodeId) {
        this.schema = schema;
        this.queryId = queryId;
        this.nodeId = nodeId;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "Debug MDX Query Node Details";
    }

    @Override
    public String getSchema() {
        return schema;
    }

    public String getQueryId() {
        return queryId;
    }

    public GwtLazyTreePathTreeNodeIdentifier getNodeId() {
        return nodeId;
    }
}
