package rallemex.dorvefen.ux.builder.queries.fs;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The children of a node of a file chooser tree (the roots without node id).
 */
@SuppressWarnings("unused")
public class UxFileChooserTree extends UxActionResult {

    @Nullable private final String treeId;
    /**
     * A null nodeId marks a reply holding the roots of the tree.
     */
    @Nullable private final String nodeId;
    /**
     * Nullable, so a reply may carry no node list at all.
     */
    @Nullable private final List<UxFileChooserTreeNode> nodes;

    public UxFileChooserTree(@Nullable String treeId, @Nullable String nodeId, @Nullable List<UxFileChooserTreeNode> nodes) {
        this.treeId = treeId;
        this.nodeId = nodeId;
        this.nodes = nodes;
    }
}
