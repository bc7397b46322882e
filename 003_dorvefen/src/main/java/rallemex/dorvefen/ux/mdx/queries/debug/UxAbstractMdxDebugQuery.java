package rallemex.dorvefen.ux.mdx.queries.debug;

import rallemex.dorvefen.gwt.server.requesthandler.debugger.DebugMdxQueryExecTree;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQuery;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the debugger tree of the latest debug run of a schema kept in the user session.
 */
public abstract class UxAbstractMdxDebugQuery extends UxMdxConsoleQuery {

    protected final String schemaName;
    @Nullable
    protected final List<Integer> nodeId;

    /**
     * nodeId is kept as given and may be null, which selects the root.
     */
    protected UxAbstractMdxDebugQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName, @Nullable List<Integer> nodeId) {
        super(meta, requestId);
        this.schemaName = schemaName;
        this.nodeId = nodeId;
    }

    /**
     * Null when the session holds no debug run for the schema or the node is not in its tree.
     */
    @Nullable
    protected OlapMdxDebugNode lookupNode(UxQueryContext queryContext) {
        // The tree is looked up by schema name in the session context; without a session run there
        // is no tree.
        DebugMdxQueryExecTree tree = queryContext.getSessionContext().getMdxDebuggerTree(schemaName);
        if (tree == null) {
            return null;
        }
        OlapMdxDebugNode node = tree.getRoot();
        // A null nodeId returns the root itself.
        if (nodeId != null) {
            // The first position is the root itself.
            for (int ii = 1; ii < nodeId.size(); ii++) {
                int position = nodeId.get(ii);
                // Negative or out-of-range positions return null instead of throwing; e.g. [0, 2,
                // 1] takes the third child of the root, then that child's second child.
                if (node == null || position < 0 || position >= node.getChildrenCount()) {
                    return null;
                }
                node = node.getChild(position);
            }
        }
        return node;
    }
}
