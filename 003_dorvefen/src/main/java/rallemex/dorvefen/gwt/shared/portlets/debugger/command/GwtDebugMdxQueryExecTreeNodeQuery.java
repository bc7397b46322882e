package rallemex.dorvefen.gwt.shared.portlets.debugger.command;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.request.GwtLazyTreeNodesQuery;
import rallemex.dorvefen.gwt.shared.portlets.debugger.model.DebugMdxQueryExecTreeModel;

import org.jetbrains.annotations.Nullable;

/**
 * The children of a node of the execution tree of the latest debugged MDX query.
 */
public class GwtDebugMdxQueryExecTreeNodeQuery extends GwtLazyTreeNodesQuery<DebugMdxQueryExecTreeModel, GwtLazyTreePathTreeNodeIdentifier> {
    private static final long serialVersionUID = 1967373213117106712L;

    private String schema;
    private String queryId;

    /**
     * Kept for GWT serialization; schema and queryId stay null until the fields are filled.
     */
    protected GwtDebugMdxQueryExecTreeNodeQuery() {
    }

    /**
     * serverTreeUId and parentNodeId may be null; both go to the lazy-tree base together with
     * clientTreeUId.
     */
    public GwtDebugMdxQueryExecTreeNodeQuery(String schema, String queryId, @Nullable String serverTreeUId, String clientTreeUId, @Nullable GwtLazyTreePathTreeNodeIdentifier parentNodeId) {
        super(serverTreeUId, clientTreeUId, parentNodeId);
        this.schema = schema;
        this.queryId = queryId;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "Debug MDX Query Tree";
    }

    @Override
    public String getSchema() {
        return schema;
    }

    public String getQueryId() {
        return queryId;
    }
}
