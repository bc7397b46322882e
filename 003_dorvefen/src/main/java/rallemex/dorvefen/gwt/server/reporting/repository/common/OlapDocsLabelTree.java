package rallemex.dorvefen.gwt.server.reporting.repository.common;

import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * A forest of labels (the top level labels of a docs folder and their descendants).
 */
public class OlapDocsLabelTree {

    private final List<OlapDocsLabelTreeNode> roots = new ArrayList<>();

    public OlapDocsLabelTreeNode addRoot(OlapDocsLabel label) {
        final OlapDocsLabelTreeNode node = new OlapDocsLabelTreeNode(label);
        roots.add(node);
        return node;
    }

    /**
     * The node is added as given; its parent is not set or cleared, so it may still report a
     * parent.
     */
    public OlapDocsLabelTreeNode addRoot(OlapDocsLabelTreeNode node) {
        roots.add(node);
        return node;
    }

    /**
     * Read-only view; roots added later show through it.
     */
    public List<OlapDocsLabelTreeNode> getRoots() {
        return Collections.unmodifiableList(roots);
    }

    public boolean isEmpty() {
        return roots.isEmpty();
    }

    /**
     * Visits every node, depth first (a parent before its children).
     */
    public void visit(Consumer<OlapDocsLabelTreeNode> visitor) {
        for (OlapDocsLabelTreeNode root : roots) {
            visit(root, visitor);
        }
    }

    /**
     * Recursion goes as deep as the tree. The visitor sees each node before any of its
     * descendants.
     */
    private static void visit(OlapDocsLabelTreeNode node, Consumer<OlapDocsLabelTreeNode> visitor) {
        visitor.accept(node);
        for (OlapDocsLabelTreeNode child : node.getChildren()) {
            visit(child, visitor);
        }
    }

    @Override
    public String toString() {
        return roots.toString();
    }
}
