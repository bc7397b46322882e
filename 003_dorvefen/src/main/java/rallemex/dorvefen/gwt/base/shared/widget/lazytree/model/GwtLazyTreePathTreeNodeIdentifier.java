package rallemex.dorvefen.gwt.base.shared.widget.lazytree.model;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * A node identified by its schema and its position in the tree: the index of the node among the
 * children of each of its ancestors (root first).
 */
public class GwtLazyTreePathTreeNodeIdentifier extends GwtLazyTreeNodeIdentifier {
    private static final long serialVersionUID = -5617211104213350297L;

    private String schemaName;
    @Nullable
    private int[] pathPositions;

    protected GwtLazyTreePathTreeNodeIdentifier() {
        //serialization purpose
    }

    /**
     * The schema itself (no path).
     */
    public GwtLazyTreePathTreeNodeIdentifier(String schemaName) {
        this(schemaName, null);
    }

    public GwtLazyTreePathTreeNodeIdentifier(String schemaName, @Nullable int[] pathPositions) {
        this.schemaName = schemaName;
        this.pathPositions = pathPositions;
    }

    public String getSchemaName() {
        return schemaName;
    }

    @Nullable
    public int[] getPathPositions() {
        return pathPositions;
    }

    /**
     * Whether the given node is this node or one of its descendants.
     */
    public boolean isInBranch(GwtLazyTreePathTreeNodeIdentifier other) {
        // String.valueOf turns a null schema name into "null", so two null names compare equal
        // without a null check.
        if (!String.valueOf(schemaName).equals(String.valueOf(other.schemaName))) {
            return false;
        }
        // A schema-level id (no path) contains every node of its schema.
        if (pathPositions == null) {
            return true;
        }
        // A shorter path cannot be a descendant; e.g. [0, 2] contains [0, 2, 1] and itself, but
        // not [0].
        if (other.pathPositions == null || other.pathPositions.length < pathPositions.length) {
            return false;
        }
        // This path has to be a prefix of the other one, position by position.
        for (int ii = 0; ii < pathPositions.length; ii++) {
            if (pathPositions[ii] != other.pathPositions[ii]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Arrays.equals treats two null paths as equal; hashCode uses the same null-tolerant
        // forms, so the two stay consistent.
        return other instanceof GwtLazyTreePathTreeNodeIdentifier o && String.valueOf(schemaName).equals(String.valueOf(o.schemaName)) && Arrays.equals(pathPositions, o.pathPositions);
    }

    @Override
    public int hashCode() {
        return 31 * String.valueOf(schemaName).hashCode() + Arrays.hashCode(pathPositions);
    }

    @Override
    public String toString() {
        return schemaName + Arrays.toString(pathPositions);
    }
}
