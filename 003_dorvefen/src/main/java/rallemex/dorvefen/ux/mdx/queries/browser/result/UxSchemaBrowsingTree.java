package rallemex.dorvefen.ux.mdx.queries.browser.result;

import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.builder.common.UxLazyTreeStatus;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The children of a schema browser node (the roots without node id).
 */
@SuppressWarnings("unused")
public class UxSchemaBrowsingTree extends UxActionResult {

    /**
     * Every field may be null, so a reply can leave out any of them.
     */
    @Nullable private final UxLazyTreeStatus status;
    @Nullable private final String treeId;
    /**
     * The node whose children are in nodes; null when nodes are the roots.
     */
    @Nullable private final List<Integer> nodeId;
    @Nullable private final List<UxSchemaBrowsingNode> nodes;

    public UxSchemaBrowsingTree(@Nullable UxLazyTreeStatus status, @Nullable String treeId, @Nullable List<Integer> nodeId,
                                @Nullable List<UxSchemaBrowsingNode> nodes) {
        this.status = status;
        this.treeId = treeId;
        this.nodeId = nodeId;
        this.nodes = nodes;
    }
}
