package rallemex.dorvefen.gwt.base.shared.widget.lazytree.model;

import java.io.Serializable;
import java.util.List;

/**
 * A node of a lazy tree: its children are loaded when the node is opened.
 */
public interface GwtLazyTreeNodeModel<MODEL extends GwtLazyTreeNodeModel> extends Serializable {

    /**
     * Compared with equals against the requested id when the server looks for the children.
     */
    GwtLazyTreeNodeIdentifier getNodeId();

    boolean hasLazyChildren();

    List<MODEL> getChildren();

    /**
     * The node standing for the children not sent (too many children).
     */
    boolean isMoreElement();
}
