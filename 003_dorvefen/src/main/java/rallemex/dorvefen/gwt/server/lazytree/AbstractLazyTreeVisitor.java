package rallemex.dorvefen.gwt.server.lazytree;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeIdentifier;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeModel;

import org.jetbrains.annotations.Nullable;

/**
 * Looks for the children of a node: visits only the branch leading to the node and collects (up to
 * a max count) the children of the node.
 */
public abstract class AbstractLazyTreeVisitor<MODEL extends GwtLazyTreeNodeModel> implements LazyTreeVisitor<MODEL> {

    protected final GwtLazyTreeNodeIdentifier lookupNodeId;
    protected final LazyTreeChildrenStruct<MODEL> lookupRes;
    protected final int maxDepth;
    protected final int maxChildrenCount;
    private boolean more;

    protected AbstractLazyTreeVisitor(GwtLazyTreeNodeIdentifier lookupNodeId, LazyTreeChildrenStruct<MODEL> lookupRes, int maxDepth, int maxChildrenCount) {
        this.lookupNodeId = lookupNodeId;
        this.lookupRes = lookupRes;
        this.maxDepth = maxDepth;
        this.maxChildrenCount = maxChildrenCount;
    }

    @Override
    public boolean acceptNode(@Nullable MODEL parent, MODEL child, int childIndex) {
        // Runs before the match test, so the child already carries its id when compared or added.
        handlePath(parent, child);
        if (parent != null && lookupNodeId.equals(parent.getNodeId())) {
            // A negative max means no limit; e.g. with max 100 the 101st child becomes the single
            // "more" node and later children are dropped.
            if (maxChildrenCount < 0 || lookupRes.children.size() < maxChildrenCount) {
                lookupRes.children.add(child);
            } else if (!more) {
                more = true;
                lookupRes.children.add(getMoreChildren());
            }
            // Children of the looked-up node are not descended into.
            return false;
        }
        // Otherwise descend only along the branch holding the looked-up node.
        return isInBranch(lookupNodeId, child);
    }

    /**
     * Whether the node looked for is the node or one of its descendants.
     */
    protected abstract boolean isInBranch(GwtLazyTreeNodeIdentifier lookupNodeId, MODEL node);

    /**
     * Sets the id of the child from its position.
     */
    protected abstract void handlePath(@Nullable MODEL parent, MODEL child);

    /**
     * The node standing for the children not sent.
     */
    protected abstract MODEL getMoreChildren();
}
