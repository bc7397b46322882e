package rallemex.dorvefen.gwt.shared.portlets.schemabrowser.model;

import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreeNodeModel;
import rallemex.dorvefen.gwt.base.shared.widget.lazytree.model.GwtLazyTreePathTreeNodeIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A node of the schema browser: a schema, cube, dimension, hierarchy, level, member, measure, ...
 * (its type is the name of the kind of entity).
 */
public class GwtSchemaBrowserTreeNodeModel implements GwtLazyTreeNodeModel<GwtSchemaBrowserTreeNodeModel> {
    private static final long serialVersionUID = -2640318316093003744L;

    /**
     * Not set by the constructor. It stays null until setNodeId is called.
     */
    private GwtLazyTreePathTreeNodeIdentifier nodeId;
    private String type;
    private String name;
    @Nullable
    private String mdxUniqueName;
    @Nullable
    private String tooltip;
    private boolean hasLazyChildren;
    /**
     * Final and never replaced. getChildren returns this list itself, so a caller that changes the
     * returned list changes the node.
     */
    private final List<GwtSchemaBrowserTreeNodeModel> children = new ArrayList<>();

    protected GwtSchemaBrowserTreeNodeModel() {
    }

    public GwtSchemaBrowserTreeNodeModel(String type, String name, @Nullable String mdxUniqueName, @Nullable String tooltip, boolean hasLazyChildren) {
        this.type = type;
        this.name = name;
        this.mdxUniqueName = mdxUniqueName;
        this.tooltip = tooltip;
        this.hasLazyChildren = hasLazyChildren;
    }

    @Override
    public GwtLazyTreePathTreeNodeIdentifier getNodeId() {
        return nodeId;
    }

    public void setNodeId(GwtLazyTreePathTreeNodeIdentifier nodeId) {
        this.nodeId = nodeId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public String getMdxUniqueName() {
        return mdxUniqueName;
    }

    @Nullable
    public String getTooltip() {
        return tooltip;
    }

    @Override
    public boolean hasLazyChildren() {
        return hasLazyChildren;
    }

    @Override
    public List<GwtSchemaBrowserTreeNodeModel> getChildren() {
        return children;
    }

    /**
     * The children loaded with the node (no longer to be fetched).
     */
    public void addChildren(List<GwtSchemaBrowserTreeNodeModel> nodes) {
        // Appends after any children already present. Duplicates are not checked.
        children.addAll(nodes);
        // Cleared even for an empty list, so a node given no children no longer reports lazy
        // children to fetch.
        hasLazyChildren = false;
    }

    @Override
    public boolean isMoreElement() {
        // Only the exact, case-sensitive type MORE marks the element; a null type gives false.
        return "MORE".equals(type);
    }
}
