package rallemex.dorvefen.gwt.base.shared.widget.lazytree.model;

/**
 * A node identified by a string (e.g. a file path).
 */
public class GwtLazyTreeStringTreeNodeIdentifier extends GwtLazyTreeNodeIdentifier {
    private static final long serialVersionUID = 2270151447813962434L;

    private String id;

    protected GwtLazyTreeStringTreeNodeIdentifier() {
        //serialization purpose
    }

    public GwtLazyTreeStringTreeNodeIdentifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash rest on id only, so two instances with the same string name the same
        // node.
        return other instanceof GwtLazyTreeStringTreeNodeIdentifier o && id.equals(o.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
