package rallemex.dorvefen.gwt.server.lazytree;

import org.jetbrains.annotations.Nullable;

/**
 * Visits the nodes of a tree (parent first).
 */
public interface LazyTreeVisitor<MODEL> {

    /**
     * Whether the children of the node are to be visited.
     */
    boolean acceptNode(@Nullable MODEL parent, MODEL child, int childIndex);
}
