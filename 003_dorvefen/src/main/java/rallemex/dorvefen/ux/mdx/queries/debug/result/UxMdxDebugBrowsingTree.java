package rallemex.dorvefen.ux.mdx.queries.debug.result;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The children of a debugger tree node (the root itself without node id); no nodes when the
 * session holds no debug run for the schema.
 */
@SuppressWarnings("unused")
public class UxMdxDebugBrowsingTree extends UxActionResult {

    /**
     * Echoes the requested nodeId; null when the root was requested.
     */
    @Nullable private final List<Integer> nodeId;
    /**
     * Null means no tree or no such node, which is not the same as the empty list of a node
     * without children.
     */
    @Nullable private final List<UxMdxDebugBrowsingNode> nodes;

    public UxMdxDebugBrowsingTree(@Nullable List<Integer> nodeId, @Nullable List<UxMdxDebugBrowsingNode> nodes) {
        this.nodeId = nodeId;
        this.nodes = nodes;
    }
}
