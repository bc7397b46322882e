package rallemex.dorvefen.gwt.shared.portlets.debugger.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the execution tree of an MDX query (debugger).
 */
public class DebugMdxQueryExecTreeNodeModel implements GwtLazyTreeNodeModel<DebugMdxQueryExecTreeNodeModel> {
    private static final long serialVersionUID = 1584963417125542402L;

    private GwtLazyTreePathTreeNodeIdentifier nodeId;
    private String title;
    private boolean hasLazyChildren;
    private boolean axes;
    private boolean cells;
    private boolean more;
    /**
     * Created once and never replaced, so getChildren always returns this same live list; changing
     * it changes this node.
     */
    private final List<DebugMdxQueryExecTreeNodeModel> children = new ArrayList<>();

    /**
     * Public and empty: nodes are filled through the setters rather than a constructor.
     */
    public DebugMdxQueryExecTreeNodeModel() {
    }

    @Override
    public GwtLazyTreePathTreeNodeIdentifier getNodeId() {
        return nodeId;
    }

    public void setNodeId(GwtLazyTreePathTreeNodeIdentifier nodeId) {
        this.nodeId = nodeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public boolean hasLazyChildren() {
        return hasLazyChildren;
    }

    public void setHasLazyChildren(boolean hasLazyChildren) {
        this.hasLazyChildren = hasLazyChildren;
    }

    public boolean isAxes() {
        return axes;
    }

    public void setAxes(boolean axes) {
        this.axes = axes;
    }

    public boolean isCells() {
        return cells;
    }

    public void setCells(boolean cells) {
        this.cells = cells;
    }

    @Override
    public boolean isMoreElement() {
        return more;
    }

    /**
     * Read back through isMoreElement, the name the lazy-tree interface uses.
     */
    public void setMore(boolean more) {
        this.more = more;
    }

    @Override
    public List<DebugMdxQueryExecTreeNodeModel> getChildren() {
        return children;
    }

    /**
     * Appends in the given order without checking duplicates; a null list throws
     * NullPointerException.
     */
    public void addChildren(List<DebugMdxQueryExecTreeNodeModel> nodes) {
        children.addAll(nodes);
    }
}
