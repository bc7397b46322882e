package rallemex.dorvefen.gwt.base.shared.widget.lazytree.model;

import java.io.Serializable;

/**
 * Identifies a node of a lazy tree (the client asks for the children of a node by its id).
 */
public abstract class GwtLazyTreeNodeIdentifier implements Serializable {
    /**
     * Subclasses supply equals and hashCode; the server visitor matches nodes with equals.
     */
    private static final long serialVersionUID = 4461023190183614270L;
}
