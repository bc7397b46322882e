package rallemex.dorvefen.gwt.server.reporting.repository.common;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A label of a label tree with its child labels.
 */
public class OlapDocsLabelTreeNode {

    private final OlapDocsLabel label;

    @Nullable
    private OlapDocsLabelTreeNode parent;

    private final List<OlapDocsLabelTreeNode> children = new ArrayList<>();

    public OlapDocsLabelTreeNode(OlapDocsLabel label) {
        this.label = label;
    }

    public OlapDocsLabel getLabel() {
        return label;
    }

    @Nullable
    public OlapDocsLabelTreeNode getParent() {
        return parent;
    }

    /**
     * The child is not removed from an earlier parent. Added twice, it is listed under both, and
     * getParent returns the last one.
     */
    public OlapDocsLabelTreeNode addChild(OlapDocsLabelTreeNode child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    public List<OlapDocsLabelTreeNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public String toString() {
        // A label captioned A with children B and C, where C has child D, prints "A [B, C [D]]".
        return label.getCaption() + (children.isEmpty() ? "" : " " + children);
    }
}
