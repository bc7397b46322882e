package rallemex.dorvefen.gwt.server.requesthandler.debugger;

import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;

/**
 * The execution tree of the latest MDX query run with the debugger (kept in the user session per
 * schema).
 */
public class DebugMdxQueryExecTree {

    private final String queryId;
    private final int scriptOffset;
    private final OlapMdxDebugNode root;

    /**
     * The query id lets a cache lookup tell whether the tree belongs to the query asked for.
     */
    public DebugMdxQueryExecTree(String queryId, int scriptOffset, OlapMdxDebugNode root) {
        this.queryId = queryId;
        this.scriptOffset = scriptOffset;
        this.root = root;
    }

    public String getQueryId() {
        return queryId;
    }

    public int getScriptOffset() {
        return scriptOffset;
    }

    public OlapMdxDebugNode getRoot() {
        return root;
    }
}
