package rallemex.dorvefen.gwt.server.lazytree;

import java.util.ArrayList;
import java.util.List;

/**
 * The children found for a node of a lazy tree.
 */
public class LazyTreeChildrenStruct<MODEL> {

    /**
     * Filled in visit order by the visitor; may end with the "more" node.
     */
    public final List<MODEL> children = new ArrayList<>();
}
