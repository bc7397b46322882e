/*
 * A debugger node titled "Cells" that gathers cell nodes into a separate tree while evaluation
 * runs. When it ends, it replaces its own children with that tree's children. addCellToTree reads
 * a cell's position array from the last axis down to axis 1. At each level it reuses or creates an
 * axis node for that position, keeping siblings sorted by position. It then hangs the cell under
 * the deepest node and sorts those cells by ordinal. getCellValueNode searches only the direct
 * children for a value node whose Si matches.
 */
package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.result.OlapResAxisName;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.result.OlapEvalResultSi;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugCellsNode extends OlapMdxDebugNode {
    /**
     * A detached root with a null parent, whose contents become visible only when onEnd moves them
     * under this node.
     */
    protected final OlapMdxDebugNode tree;

    public OlapMdxDebugCellsNode(OlapMdxDebugNodeCollector collector, OlapMdxDebugNode parent) {
        super(collector, parent);

        tree = new OlapMdxDebugNode(collector, null); // Temporary tree to store cells before the final result is computed
    }

    @Override
    public String getTitle(OlapNameContext nameContext) {
        return "Cells";
    }

    @Override
    public boolean isCells() {
        return true;
    }

    //
    // Overrides
    //

    @Override
    public void onEnd() {
        super.onEnd();

        // Clearing comes first, so children attached during evaluation are dropped and only the
        // tree's nodes remain.
        clearChildren();
        adoptChildren(tree);
    }

    //
    // Cells
    //

    @Nullable
    public OlapMdxDebugCellValueNode getCellValueNode(OlapEvalResultSi cellValueSi) {
        // A linear scan of direct children only; it returns null when no value node matches.
        int childrenCount = getChildrenCount();
        for (int idx = 0; idx < childrenCount; idx++) {
            OlapMdxDebugNode child = getChild(idx);
            if (child instanceof OlapMdxDebugCellValueNode cellValueNode) {
                if (cellValueNode.getSi().equals(cellValueSi)) {
                    return cellValueNode;
                }
            }
        }
        return null;
    }

    public void addCellToTree(int[] Si, OlapMdxDebugCellNode cell) {
        addCellToTree(tree, Si, cell);
    }

    private void addCellToTree(OlapMdxDebugNode child, int[] Si, OlapMdxDebugCellNode cell) {
        // Index 0 is not turned into an axis level. For Si = {3, 1, 2} the path is the axis-2 node
        // at position 2, then the axis-1 node at position 1.
        for (int idx = Si.length - 1; idx > 0; idx--) {
            int pos = Si[idx];
            OlapMdxDebugCellAxisNode existingChildAxis = null;
            // At this level every child is an axis node, and because siblings are sorted by
            // position the scan can stop at the first larger position.
            for (OlapMdxDebugNode xchild : child.getChildren()) {
                OlapMdxDebugCellAxisNode childAxis = (OlapMdxDebugCellAxisNode) xchild;
                if (childAxis.getPos() == pos) {
                    existingChildAxis = childAxis;
                    break;
                }
                if (childAxis.getPos() > pos) { // Insert before
                    break;
                }
            }
            if (existingChildAxis != null) {
                child = existingChildAxis;
            } else {
                OlapResAxisName.Builtin axis = new OlapResAxisName(idx).getBuiltin();
                // Uses the built-in name for this axis index when there is one, else "Axis(idx)";
                // the node label appends "-pos".
                String axisName = axis == null ? "Axis(" + idx + ")" : axis.name();

                // Show tuple involved
                OlapTuple[] cellTuples = cell.getCellTuples();
                OlapTuple axisTuple = null;
                // The tuple is attached only when the cell has tuples covering this axis index,
                // otherwise it stays null.
                if (cellTuples != null && idx < cellTuples.length) {
                    axisTuple = cellTuples[idx];
                }

                existingChildAxis = new OlapMdxDebugCellAxisNode(collector, child, axisName + "-" + pos, pos, axisTuple);
                // Sorting by position after each new node keeps the early break in the scan above
                // valid.
                child.sortChildren((o1, o2) -> {
                    OlapMdxDebugCellAxisNode left = (OlapMdxDebugCellAxisNode) o1;
                    OlapMdxDebugCellAxisNode right = (OlapMdxDebugCellAxisNode) o2;
                    return left.getPos() - right.getPos();
                });
                child = existingChildAxis;
            }
        }

        // Add the cell to the tree
        child.addChild(cell);
        // The cell's parent is set directly, so it points at the deepest axis node it was placed
        // under.
        cell.parent = child;

        // Make sure the child is sorted
        child.sortChildren(new Comparator<OlapMdxDebugNode>() {
            @Override
            public int compare(OlapMdxDebugNode o1, OlapMdxDebugNode o2) {
                // At the deepest level every child is a cell node, so cells sort by ordinal.
                OlapMdxDebugCellNode left = (OlapMdxDebugCellNode) o1;
                OlapMdxDebugCellNode right = (OlapMdxDebugCellNode) o2;
                return left.getCell().getOrdinal() - right.getCell().getOrdinal();
            }
        });
    }
}
