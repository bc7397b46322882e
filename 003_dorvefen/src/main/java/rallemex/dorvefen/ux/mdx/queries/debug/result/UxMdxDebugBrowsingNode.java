package rallemex.dorvefen.ux.mdx.queries.debug.result;

import rallemex.dorvefen.ux.UxSerializable;

import java.util.List;

/**
 * One node of the MDX debugger tree: its path id (child positions from the root), title,
 * execution time and whether it has children (fetched on demand).
 */
@SuppressWarnings("unused")
public class UxMdxDebugBrowsingNode implements UxSerializable {

    /**
     * Path from the root, e.g. [0, 1] for the root's second child; sent back as nodeId it lists
     * this node's children.
     */
    private final List<Integer> id;
    private final String caption;
    private final String execTime;
    private final boolean cached;
    private final boolean hasChildren;

    public UxMdxDebugBrowsingNode(List<Integer> id, String caption, String execTime, boolean cached, boolean hasChildren) {
        this.id = id;
        this.caption = caption;
        this.execTime = execTime;
        this.cached = cached;
        this.hasChildren = hasChildren;
    }
}
