/*
 * Builds a tree of debug nodes from the begin/end callbacks the MDX evaluator fires while it
 * prepares and runs instructions, then reshapes that tree when the query ends. Each begin call
 * creates a node, passing the current node as its parent, and makes it current. Each matching end
 * call checks the current node's type, and sometimes its instruction or Si, records a result or
 * error, calls onEnd and moves back to the parent, so callbacks must nest strictly. endQuery lifts
 * subselect and slicer nodes, prunes empty branches, runs the fix passes, and attaches statistics
 * and a per-calculated-member timing summary. createCell turns finished cell value nodes into cell
 * nodes inside the cells node.
 */
package rallemex.dorvefen.olap.goodies.debugger;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.IOlapMembers;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFCalcMemberEvalNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.result.OlapEvalResultCellValue;
import rallemex.dorvefen.olap.eval.result.OlapEvalResultSi;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugAxesNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugCalcMemberNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugCellNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugCellPropertiesNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugCellValueNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugCellsNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugFactSetIterationNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugFactSetTupleAggregationNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugFactSetTupleIterationNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugFactTupleAggregationNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugFunctionArgEvaluationNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugFunctionBodyEvaluationNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugInstrNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugInstrPrepareNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugLambdaTruncatedNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNodeNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugPerfNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugPerfNodes;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugPreparedInstrNode;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugWithNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Acts as a stack through currentNode: begins push, ends pop. A mismatched end throws
 * CdProgrammingException instead of popping the wrong node, so a broken callback order fails fast.
 */
public class OlapMdxDebugNodeCollector
        implements OlapInstrExecListener {
    /**
     * Set only by beginInstrPrepare, beginInstrExecute, beginPreparedInstrExecute and the
     * non-calculated-member branch of beginNodeExecute, and only when no node is current. Any
     * other kind of first begin leaves it null.
     */
    private OlapMdxDebugNode root;
    /**
     * Top of the stack: the node the next begin nests under and the node the next end must close.
     * It is null before the first begin and again after the outermost node closes.
     */
    private OlapMdxDebugNode currentNode;
    private int count;

    public OlapMdxDebugNodeCollector() {
    }

    public void incrementNodeCount() {
        count++;
    }

    /**
     * Returns the effective root. When the recorded root is a script node with children, its first
     * child (the first statement) is used instead, so one script wrapping one statement shows up
     * as that statement.
     */
    public OlapMdxDebugNode getRoot() {
        if (root == null) {
            throw new CdRuntimeException("Missing root node!");
        }
        // assertExecution allows at most one statement per script, so child 0 is the only
        // statement there is to show.
        if (root.isScript() && root.getChildrenCount() > 0) {
            return root.getChild(0);
        }
        return root;
    }

    @Override
    public void beginQuery() {
    }

    /**
     * Runs once after evaluation. Each lookup below searches the effective root's tree as it
     * stands at that moment, so the order of moves matters.
     */
    @Override
    public void endQuery(OlapMdxStatementEvalStatistics stats) {
        // Throws CdRuntimeException if nothing was ever recorded, so endQuery needs at least one
        // root-setting begin beforehand.
        OlapMdxDebugNode myRoot = getRoot();

        // move the top-level subSelect and slicer nodes under the root; cells node goes last
        OlapMdxDebugNode subSelectNode = getTopLevelSubSelectNode();
        // Null when no subselect node lies outside another subselect; then nothing is moved.
        if (subSelectNode != null) {
            subSelectNode.moveToNode(myRoot);
        }
        // Searched after the subselect move, so a slicer carried along with that subselect is
        // found at its new place.
        OlapMdxDebugNode slicerNode = getTopLevelSlicerNode();
        if (slicerNode != null) {
            slicerNode.moveToNode(myRoot);
        }
        // Only direct children of the effective root are searched, so this must come after the
        // moves above for moveLast to place cells after them.
        OlapMdxDebugCellsNode cellsNode = getCellsNode();
        if (cellsNode != null) {
            cellsNode.moveLast();
        }

        // remove top-level nodes that have no children
        List<OlapMdxDebugNode> emptyTopLevelNodes = new ArrayList<OlapMdxDebugNode>();
        // Empty nodes are gathered first and removed in a second loop, so the children list does
        // not change while it is being iterated. Only top-level nodes are checked; deeper empty
        // nodes stay.
        for (OlapMdxDebugNode topLevelNode : myRoot.getChildren()) {
            if (!topLevelNode.hasChildren()) {
                emptyTopLevelNodes.add(topLevelNode);
            }
        }
        for (OlapMdxDebugNode emptyTopLevelNode : emptyTopLevelNodes) {
            emptyTopLevelNode.remove();
        }

        // The fix passes run on the already pruned and reordered tree.
        myRoot.fixTupleNodes();
        myRoot.fixOnDemandNodes();
        myRoot.fixPreparedAxisNodes();

        // Statistics go on before the timing summary is built and attached.
        myRoot.addStats(stats);
        addPerf(myRoot);
    }

    /**
     * Groups every OlapMdxDebugCalcMemberNode in the tree by its calculated member through a
     * HashMap, giving one OlapMdxDebugPerfNode per distinct member. For example, three evaluations
     * of member A and one of B give two perf nodes, with A's holding three entries.
     */
    private void addPerf(OlapMdxDebugNode myRoot) {
        Map<OlapCalculatedMember, OlapMdxDebugPerfNode> map = new HashMap<OlapCalculatedMember, OlapMdxDebugPerfNode>();
        // Created with a null parent and attached to the tree only by setRoot at the end, after
        // sorting.
        final OlapMdxDebugPerfNodes perfRoot = new OlapMdxDebugPerfNodes(this, null);
        myRoot.visitNodes(node -> {
            if (node instanceof OlapMdxDebugCalcMemberNode) {
                OlapMdxDebugCalcMemberNode calcMemberNode = (OlapMdxDebugCalcMemberNode) node;
                // The lookup uses the equals and hashCode of OlapCalculatedMember, so members that
                // compare equal share one perf node.
                OlapMdxDebugPerfNode perfNode = map.get(calcMemberNode.getCalculatedMember());
                if (perfNode == null) {
                    // Each new perf node gets perfRoot as its parent, so every group ends up under
                    // the single summary node.
                    perfNode = new OlapMdxDebugPerfNode(OlapMdxDebugNodeCollector.this, perfRoot);
                    map.put(calcMemberNode.getCalculatedMember(), perfNode);
                }
                perfNode.addPerfNode(calcMemberNode);
            }
            return true;
        });

        // slowest first
        perfRoot.sortChildren((o1, o2) -> {
            // Perf nodes compare by total time with the arguments swapped, giving descending
            // order; totals of 120 and 40 put the 120 group first.
            if (o1 instanceof OlapMdxDebugPerfNode && o2 instanceof OlapMdxDebugPerfNode) {
                OlapMdxDebugPerfNode node1 = (OlapMdxDebugPerfNode) o1;
                OlapMdxDebugPerfNode node2 = (OlapMdxDebugPerfNode) o2;
                return Long.compare(node2.getTotalTime(), node1.getTotalTime());
            }
            // Any other pairing falls back to each node's own execution time, also descending.
            return Long.compare(o2.getExecTimeMillis(), o1.getExecTimeMillis());
        });
        perfRoot.setRoot(myRoot);
    }

    /**
     * With-section nodes are never taken as root, even when nothing is current.
     */
    @Override
    public void beginWith() {
        currentNode = new OlapMdxDebugWithNode(this, currentNode);
    }

    @Override
    public void endWith() {
        // The type check makes sure only a With node is closed here; any other open node means the
        // callbacks are out of order.
        if (!(currentNode instanceof OlapMdxDebugWithNode)) {
            throw new CdProgrammingException(
                    "Debugger : endWith does not match beginWith");
        }
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Closes the node the same way as the normal end; the exception itself is not stored on the
     * node.
     */
    @Override
    public void endWithOnError(RuntimeException ex) {
        endWith();
    }

    /**
     * Pushes an axes node under the current node.
     */
    @Override
    public void beginAxes() {
        currentNode = new OlapMdxDebugAxesNode(this, currentNode);
    }

    @Override
    public void endAxes() {
        if (!(currentNode instanceof OlapMdxDebugAxesNode)) {
            throw new CdProgrammingException(
                    "Debugger : endAxes does not match beginAxes");
        }
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Same as endAxes; the exception is not recorded.
     */
    @Override
    public void endAxesOnError(RuntimeException ex) {
        endAxes();
    }

    /**
     * The cells node created here is what getCellsNode and createCell later find among the
     * effective root's children.
     */
    @Override
    public void beginCellsEval() {
        currentNode = new OlapMdxDebugCellsNode(this, currentNode);
    }

    @Override
    public void endCellsEval() {
        if (!(currentNode instanceof OlapMdxDebugCellsNode)) {
            throw new CdProgrammingException(
                    "Debugger : endCellsEval does not match beginCellsEval");
        }
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Keeps Si, the cell tuples and the tuple on the node; createCell later copies them into the
     * cell node.
     */
    @Override
    public void beginCellValueEval(OlapTuple tuple, OlapEvalResultSi Si, OlapTuple[] cellTuples) {
        currentNode = new OlapMdxDebugCellValueNode(this, currentNode, Si, cellTuples, tuple);
    }

    @Override
    public void endCellValueEval(OlapEvalResultSi Si, OlapEvalResultCellValue cellValue) {
        // The node must be a cell value node and its Si must be equal (by equals) to the one
        // passed now, so each end closes the same cell it began.
        if (currentNode instanceof OlapMdxDebugCellValueNode) {
            OlapMdxDebugCellValueNode node = (OlapMdxDebugCellValueNode) currentNode;
            if (!Si.equals(node.getSi())) {
                throw new CdProgrammingException(
                        "Debugger : endCellValueEval Si[] does not match beginCellValueEval Si[]");
            }
            // The value object is stored as is; createCell later compares it by reference.
            node.addCellValue(cellValue);
            node.onEnd();
            currentNode = currentNode.getParent();
        } else {
            throw new CdProgrammingException(
                    "Debugger : endCellValueEval does not match beginCellValueEval");
        }
    }

    @Override
    public void beginCellProperties() {
        currentNode = new OlapMdxDebugCellPropertiesNode(this, currentNode);
    }

    /**
     * Evaluation of cell properties is recorded like any other section and then detached, so it
     * leaves no node in the tree.
     */
    @Override
    public void endCellProperties() {
        if (!(currentNode instanceof OlapMdxDebugCellPropertiesNode)) {
            throw new CdProgrammingException(
                    "Debugger : endCellProperties does not match beginCellProperties");
        }

        // Held in a local because currentNode moves to the parent before the removal.
        final OlapMdxDebugNode cellPropertiesNode = currentNode;
        currentNode.onEnd();
        currentNode = currentNode.getParent();
        // With no parent there is nothing to detach from, and the node is simply dropped.
        if (currentNode != null) {
            currentNode.removeChild(cellPropertiesNode);
        }
    }

    /**
     * Needs a cells node among the effective root's children and a cell value node for cellValueSi
     * inside it, so the matching cell value evaluation must already be closed. The checks throw
     * CdProgrammingException on a missing node, an ordinal mismatch or a different value object.
     */
    @Override
    public void createCell(int[] Si, int ordinal, OlapResCell cell, OlapEvalResultSi cellValueSi, OlapEvalResultCellValue cellValue) {
        OlapMdxDebugCellsNode cellsNode = getCellsNode();
        if (cellsNode == null) {
            throw new CdProgrammingException("internal error: create cell inconsistency (null)");
        }
        OlapMdxDebugCellValueNode cellValueNode = cellsNode.getCellValueNode(cellValueSi);
        if (cellValueNode == null) {
            throw new CdProgrammingException("internal error: create cell inconsistency (Si)");
        }
        if (cell.getOrdinal() != ordinal) {
            throw new CdProgrammingException("internal error: create cell inconsistency (ordinal)");
        }
        // An empty value skips the check; a non-empty one must be the very object stored by
        // endCellValueEval, not merely an equal one.
        if (!cellValue.isEmpty() && cellValue != cellValueNode.getCellValue()) {
            throw new CdProgrammingException("internal error: create cell inconsistency (value)");
        }
        // Built with a null parent and placed by addCellToTree under the position given by the Si
        // index array. It reuses the cell value node's start and end times, so its shown duration
        // is the evaluation's.
        final OlapMdxDebugCellNode cellNode =
                new OlapMdxDebugCellNode(this, null,
                        cellValueNode.getStartTime(), cellValueNode.getEndTime(),
                        Si, cellValueNode.getCellTuples(), cellValueNode.getTuple(), cellValueNode.getDefaultMembers(),
                        cell);

        // Moves the evaluation steps recorded under the cell value node over to the cell node.
        cellNode.adoptChildren(cellValueNode);
        cellNode.onCachedTupleValue(cellValueNode.isEvalCached());
        cellsNode.addCellToTree(Si, cellNode);
    }

    /**
     * When nothing is current, this node becomes the root, so the outermost prepare call anchors
     * the tree.
     */
    @Override
    public void beginInstrPrepare(OlapInstr instr) {
        OlapMdxDebugInstrPrepareNode instrNode =
                new OlapMdxDebugInstrPrepareNode(this, currentNode, instr);
        if (currentNode == null) {
            root = instrNode;
        }
        currentNode = instrNode;
    }

    @Override
    public void endInstrPrepare(OlapInstr instr, OlapPreparedInstr pInstr) {
        // Both the node type and the instruction (via matchInstr) must match the begin call;
        // otherwise it throws.
        if (currentNode instanceof OlapMdxDebugInstrPrepareNode) {
            OlapMdxDebugInstrPrepareNode instrNode = (OlapMdxDebugInstrPrepareNode) currentNode;
            if (!instrNode.matchInstr(instr)) {
                throw new CdProgrammingException(
                        "Debugger : endInstrPrepare does not match beginInstrPrepare (unexpected instr.)");
            }
            // The prepared instruction is stored as the node's result before the node is closed.
            instrNode.addResult(pInstr);
            instrNode.onEnd();
            currentNode = instrNode.getParent();
        } else {
            throw new CdProgrammingException(
                    "Debugger : endInstrPrepare does not match enterExecute");
        }
    }

    @Override
    public void endInstrPrepareOnError(OlapInstr instr, RuntimeException ex) {
        // Records the exception instead of a result, but still closes and pops the node, so the
        // stack stays balanced after a failure. The mismatch exceptions carry ex as their cause.
        if (currentNode instanceof OlapMdxDebugInstrPrepareNode) {
            OlapMdxDebugInstrPrepareNode instrNode = (OlapMdxDebugInstrPrepareNode) currentNode;
            if (!instrNode.matchInstr(instr)) {
                throw new CdProgrammingException(
                        "Debugger : endInstrPrepareOnError does not match beginInstrPrepare (unexpected instr.)", ex);
            }
            instrNode.addError(ex);
            instrNode.onEnd();
            currentNode = currentNode.getParent();
        } else {
            throw new CdProgrammingException(
                    "Debugger : endInstrPrepareOnError does not match beginInstrPrepare", ex);
        }
    }

    /**
     * Same root rule as beginInstrPrepare: the first execute with nothing current becomes root.
     */
    @Override
    public void beginInstrExecute(OlapInstr instr) {
        OlapMdxDebugInstrNode instrNode =
                new OlapMdxDebugInstrNode(this, currentNode, instr);
        if (currentNode == null) {
            root = instrNode;
        }
        currentNode = instrNode;
    }

    @Override
    public void endInstrExecute(OlapInstr instr, OlapEntity entity) {
        // Type and instruction must match; the produced entity becomes the node's result.
        if (currentNode instanceof OlapMdxDebugInstrNode) {
            OlapMdxDebugInstrNode instrNode = (OlapMdxDebugInstrNode) currentNode;
            if (!instrNode.matchInstr(instr)) {
                throw new CdProgrammingException(
                        "Debugger : endInstrExecute does not match beginInstrExecute (unexpected instr.)");
            }
            instrNode.addResult(entity);
            instrNode.onEnd();
            currentNode = instrNode.getParent();
        } else {
            throw new CdProgrammingException(
                    "Debugger : endInstrExecute does not match enterExecute");
        }
    }

    @Override
    public void endInstrExecuteOnError(OlapInstr instr, RuntimeException ex) {
        // Stores the error, closes and pops, keeping later callbacks aligned.
        if (currentNode instanceof OlapMdxDebugInstrNode) {
            OlapMdxDebugInstrNode instrNode = (OlapMdxDebugInstrNode) currentNode;
            if (!instrNode.matchInstr(instr)) {
                throw new CdProgrammingException(
                        "Debugger : endInstrExecuteOnError does not match beginInstrExecute (unexpected instr.)", ex);
            }
            instrNode.addError(ex);
            instrNode.onEnd();
            currentNode = currentNode.getParent();
        } else {
            throw new CdProgrammingException(
                    "Debugger : endInstrExecuteOnError does not match beginInstrExecute", ex);
        }
    }

    /**
     * Same root rule for prepared instructions.
     */
    @Override
    public void beginPreparedInstrExecute(OlapPreparedInstr instr) {
        OlapMdxDebugPreparedInstrNode instrNode =
                new OlapMdxDebugPreparedInstrNode(this, currentNode, instr);
        if (currentNode == null) {
            root = instrNode;
        }
        currentNode = instrNode;
    }

    @Override
    public void endPreparedInstrExecute(OlapPreparedInstr instr, OlapEntity entity) {
        // Matches by type and prepared instruction before storing the entity result.
        if (currentNode instanceof OlapMdxDebugPreparedInstrNode) {
            OlapMdxDebugPreparedInstrNode instrNode = (OlapMdxDebugPreparedInstrNode) currentNode;
            if (!instrNode.matchInstr(instr)) {
                throw new CdProgrammingException(
                        "Debugger : endPreparedInstrExecute does not match beginPreparedInstrExecute (unexpected instr.)");
            }
            instrNode.addResult(entity);
            instrNode.onEnd();
            currentNode = instrNode.getParent();
        } else {
            throw new CdProgrammingException(
                    "Debugger : endInstrExecute does not match enterExecute");
        }
    }

    @Override
    public void endPreparedInstrExecuteOnError(OlapPreparedInstr instr, RuntimeException ex) {
        // Error counterpart; the node is still closed and popped.
        if (currentNode instanceof OlapMdxDebugPreparedInstrNode) {
            OlapMdxDebugPreparedInstrNode instrNode = (OlapMdxDebugPreparedInstrNode) currentNode;
            if (!instrNode.matchInstr(instr)) {
                throw new CdProgrammingException(
                        "Debugger : endPreparedInstrExecuteOnError does not match beginPreparedInstrExecute (unexpected instr.)", ex);
            }
            instrNode.addError(ex);
            instrNode.onEnd();
            currentNode = currentNode.getParent();
        } else {
            throw new CdProgrammingException(
                    "Debugger : endPreparedInstrExecuteOnError does not match beginPreparedInstrExecute", ex);
        }
    }

    /**
     * Calculated-member nodes get their own node type, and that branch never sets root. Every
     * other node records the onDemand flag and can become root when nothing is current.
     */
    @Override
    public void beginNodeExecute(boolean onDemand, GFNode node) {
        if (node instanceof GFCalcMemberEvalNode) {
            beginCalculatedMember(node, ((GFCalcMemberEvalNode) node).getCalcMember());
        } else {
            OlapMdxDebugNodeNode instrNode =
                    new OlapMdxDebugNodeNode(this, currentNode, node, onDemand);
            if (currentNode == null) {
                root = instrNode;
            }
            currentNode = instrNode;
        }
    }

    @Override
    public void endNodeExecute(GFNode node, OlapEntity entity) {
        // The same instanceof test as in beginNodeExecute picks the closing path, so begin and end
        // must be given the same node. For calculated members the entity is cast to
        // OlapScalarEntity, which throws ClassCastException if it is not scalar.
        if (node instanceof GFCalcMemberEvalNode) {
            endCalculatedMember(node, ((GFCalcMemberEvalNode) node).getCalcMember(), (OlapScalarEntity) entity);
        } else {
            if (currentNode instanceof OlapMdxDebugNodeNode) {
                OlapMdxDebugNodeNode instrNode = (OlapMdxDebugNodeNode) currentNode;
                if (!instrNode.matchNode(node)) {
                    throw new CdProgrammingException(
                            "Debugger : endNodeExecute does not match beginNodeExecute (unexpected instr.)");
                }
                instrNode.addResult(entity);
                instrNode.onEnd();
                currentNode = instrNode.getParent();
            } else {
                throw new CdProgrammingException(
                        "Debugger : endInstrExecute does not match enterExecute");
            }
        }
    }

    @Override
    public void endNodeExecuteOnError(GFNode node, RuntimeException ex) {
        // Routes calculated members to their error handler; other nodes are matched by matchNode,
        // record the error and pop.
        if (node instanceof GFCalcMemberEvalNode) {
            endCalculatedMemberOnError(node, ((GFCalcMemberEvalNode) node).getCalcMember(), ex);
        } else {
            if (currentNode instanceof OlapMdxDebugNodeNode) {
                OlapMdxDebugNodeNode instrNode = (OlapMdxDebugNodeNode) currentNode;
                if (!instrNode.matchNode(node)) {
                    throw new CdProgrammingException(
                            "Debugger : endNodeExecuteOnError does not match beginNodeExecute (unexpected instr.)", ex);
                }
                instrNode.addError(ex);
                instrNode.onEnd();
                currentNode = currentNode.getParent();
            } else {
                throw new CdProgrammingException(
                        "Debugger : endNodeExecuteOnError does not match beginNodeExecute", ex);
            }
        }
    }

    /**
     * These nodes are what addPerf later groups by member.
     */
    private void beginCalculatedMember(GFNode node, OlapCalculatedMember member) {
        currentNode = new OlapMdxDebugCalcMemberNode(this, currentNode, member);
    }

    /**
     * The value is stored before onEnd closes the node.
     */
    private void endCalculatedMember(GFNode node, OlapCalculatedMember member, OlapScalarEntity value) {
        if (!(currentNode instanceof OlapMdxDebugCalcMemberNode)) {
            throw new CdProgrammingException(
                    "Debugger : endCalculatedMember does not match beginCalculatedMember");
        }
        OlapMdxDebugCalcMemberNode debuggerCalculatedMember = (OlapMdxDebugCalcMemberNode) currentNode;
        debuggerCalculatedMember.setValue(value);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Records the error on the open calculated-member node, then closes and pops it like the
     * normal end.
     */
    private void endCalculatedMemberOnError(GFNode node, OlapCalculatedMember member, Throwable ex) {
        if (!(currentNode instanceof OlapMdxDebugCalcMemberNode)) {
            throw new CdProgrammingException(
                    "Debugger : endCalculatedMemberOnError does not match beginCalculatedMember", ex);
        }
        OlapMdxDebugCalcMemberNode debuggerCalculatedMember = (OlapMdxDebugCalcMemberNode) currentNode;
        debuggerCalculatedMember.setError(ex);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * The argument name and type are kept on the node so it can be shown with the argument's
     * value.
     */
    @Override
    public void beginFunctionArgEvaluation(String name, OlapFunctionArgumentType type) {
        currentNode = new OlapMdxDebugFunctionArgEvaluationNode(this, currentNode, name, type);
    }

    /**
     * The evaluated argument value is stored before the node is closed.
     */
    @Override
    public void endFunctionArgEvaluation(OlapEntity value) {
        if (!(currentNode instanceof OlapMdxDebugFunctionArgEvaluationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFunctionArgEvaluation does not match beginFunctionArgEvaluation");
        }
        OlapMdxDebugFunctionArgEvaluationNode node = (OlapMdxDebugFunctionArgEvaluationNode) currentNode;
        node.setValue(value);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Stores the error instead of a value; the node is still popped.
     */
    @Override
    public void endFunctionArgEvaluationOnError(RuntimeException ex) {
        if (!(currentNode instanceof OlapMdxDebugFunctionArgEvaluationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFunctionArgEvaluation does not match beginFunctionArgEvaluation");
        }
        OlapMdxDebugFunctionArgEvaluationNode node = (OlapMdxDebugFunctionArgEvaluationNode) currentNode;
        node.setError(ex);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Marks the span in which the function body runs, after its arguments.
     */
    @Override
    public void beginFunctionBodyEvaluation() {
        currentNode = new OlapMdxDebugFunctionBodyEvaluationNode(this, currentNode);
    }

    @Override
    public void endFunctionBodyEvaluation() {
        if (!(currentNode instanceof OlapMdxDebugFunctionBodyEvaluationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFunctionBodyEvaluation does not match beginFunctionBodyEvaluation");
        }
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * The aggregated value or error is attached when the matching end arrives.
     */
    @Override
    public void beginFactTupleAggregation(GFFactsEvalTuple tuple) {
        currentNode = new OlapMdxDebugFactTupleAggregationNode(this, currentNode, tuple);
    }

    @Override
    public void endFactTupleAggregation(GFFactsEvalTuple tuple, OlapScalarEntity value) {
        if (!(currentNode instanceof OlapMdxDebugFactTupleAggregationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFactTupleAggregation does not match beginFactTupleAggregation");
        }
        OlapMdxDebugFactTupleAggregationNode node = (OlapMdxDebugFactTupleAggregationNode) currentNode;
        node.setValue(value);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Error counterpart of endFactTupleAggregation; the node is still closed and popped.
     */
    @Override
    public void endFactTupleAggregationOnError(GFFactsEvalTuple tuple, RuntimeException ex) {
        if (!(currentNode instanceof OlapMdxDebugFactTupleAggregationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFactTupleAggregation does not match beginFactTupleAggregation");
        }
        OlapMdxDebugFactTupleAggregationNode node = (OlapMdxDebugFactTupleAggregationNode) currentNode;
        node.setError(ex);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Groups the per-tuple iteration nodes pushed by beginFactSetTupleIteration while it is open.
     */
    @Override
    public void beginFactSetIteration() {
        currentNode = new OlapMdxDebugFactSetIterationNode(this, currentNode);
    }

    @Override
    public void endFactSetIteration() {
        if (!(currentNode instanceof OlapMdxDebugFactSetIterationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFactSetIteration does not match beginFactSetIteration");
        }
        OlapMdxDebugFactSetIterationNode node = (OlapMdxDebugFactSetIterationNode) currentNode;
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    @Override
    public void beginFactSetTupleIteration(IOlapMembers tuple) {
        currentNode = new OlapMdxDebugFactSetTupleIterationNode(this, currentNode, tuple);
    }

    /**
     * A null value leaves the node without a value; the node is still closed and popped.
     */
    @Override
    public void endFactSetTupleIteration(IOlapMembers tuple, @Nullable OlapEntity value) {
        if (!(currentNode instanceof OlapMdxDebugFactSetTupleIterationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFactSetTupleIteration does not match beginFactSetTupleIteration");
        }
        OlapMdxDebugFactSetTupleIterationNode node = (OlapMdxDebugFactSetTupleIterationNode) currentNode;
        if (value != null) {
            node.setValue(value);
        }
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Only a normal end is handled here; the node is closed by endFactSetTupleAggregation.
     */
    @Override
    public void beginFactSetTupleAggregation(OlapMeasureMember measure, GFFactsEvalTuple tuple) {
        currentNode = new OlapMdxDebugFactSetTupleAggregationNode(this, currentNode, measure, tuple);
    }

    @Override
    public void endFactSetTupleAggregation(OlapMeasureMember measure, GFFactsEvalTuple tuple, OlapScalarEntity value) {
        if (!(currentNode instanceof OlapMdxDebugFactSetTupleAggregationNode)) {
            throw new CdProgrammingException(
                    "Debugger : endFactSetTupleAggregation does not match beginFactSetTupleAggregation");
        }
        OlapMdxDebugFactSetTupleAggregationNode node = (OlapMdxDebugFactSetTupleAggregationNode) currentNode;
        node.setValue(value);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Flags the open node as answered from cache; ignored when no node is open.
     */
    @Override
    public void onCachedTupleValue() {
        if (currentNode != null) {
            currentNode.onCachedTupleValue(true);
        }
    }

    /**
     * Passes the default member to the open node; ignored when no node is open.
     */
    @Override
    public void onDefaultMember(OlapMember member) {
        if (currentNode != null) {
            currentNode.onDefaultMember(member);
        }
    }

    /**
     * Passes the behavior text to the open node; ignored when no node is open.
     */
    @Override
    public void onFastCrossjoinNonEmptyBehavior(String nonEmptyBehavior) {
        if (currentNode != null) {
            currentNode.onFastCrossjoinNonEmptyBehavior(nonEmptyBehavior);
        }
    }

    /**
     * Adds a marker child under the open node and closes it at once, so currentNode ends where it
     * started and the tree shows where recording stopped.
     */
    @Override
    public void onStoppedListening() {
        currentNode = new OlapMdxDebugLambdaTruncatedNode(this, currentNode);
        currentNode.onEnd();
        currentNode = currentNode.getParent();
    }

    /**
     * Starts from the effective root; throws if there is none.
     */
    @Nullable
    private OlapMdxDebugNode getTopLevelSlicerNode() {
        OlapMdxDebugNode from = getRoot();
        return doGetTopLevelSlicerNode(from);
    }

    @Nullable
    private OlapMdxDebugNode doGetTopLevelSlicerNode(OlapMdxDebugNode from) {
        for (OlapMdxDebugNode node : from.getChildren()) {
            if (node.isSlicer()) {
                return node;
            }
            OlapMdxDebugNode slicer = doGetTopLevelSlicerNode(node);
            if (slicer != null && isTopLevelSlicer(slicer)) {
                return slicer;
            }
        }
        return null;
    }

    /**
     * Walks every parent up to the top, past the effective root, and rejects the slicer if any of
     * them is a subselect.
     */
    private boolean isTopLevelSlicer(OlapMdxDebugNode slicer) {
        for (OlapMdxDebugNode parent = slicer.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.isSubSelect()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private OlapMdxDebugNode getTopLevelSubSelectNode() {
        OlapMdxDebugNode from = getRoot();
        return doGetTopLevelSubSelectNode(from);
    }

    /**
     * Same search shape as for slicers: a direct subselect child is returned at once, and a deeper
     * hit is kept only when no ancestor is a subselect.
     */
    @Nullable
    private OlapMdxDebugNode doGetTopLevelSubSelectNode(OlapMdxDebugNode from) {
        for (OlapMdxDebugNode node : from.getChildren()) {
            if (node.isSubSelect()) {
                return node;
            }
            OlapMdxDebugNode slicer = doGetTopLevelSubSelectNode(node);
            if (slicer != null && isTopLevelSubSelect(slicer)) {
                return slicer;
            }
        }
        return null;
    }

    /**
     * Rejects the subselect if any parent, up to the top of the chain, is itself a subselect.
     */
    private boolean isTopLevelSubSelect(OlapMdxDebugNode subSelect) {
        for (OlapMdxDebugNode parent = subSelect.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.isSubSelect()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private OlapMdxDebugWithNode getWithNode() {
        for (OlapMdxDebugNode node : getRoot().getChildren()) {
            if (node instanceof OlapMdxDebugWithNode) {
                return (OlapMdxDebugWithNode) node;
            }
        }
        return null;
    }

    @Nullable
    private OlapMdxDebugCellsNode getCellsNode() {
        for (OlapMdxDebugNode node : getRoot().getChildren()) {
            if (node instanceof OlapMdxDebugCellsNode) {
                return (OlapMdxDebugCellsNode) node;
            }
        }
        return null;
    }

    /**
     * Writes one line per node, depth first in preorder, indented with one dot per depth level
     * (depth 2 gives ".."). Each line holds the node's class name, an extra class name for
     * instruction, prepared-instruction and graph nodes, then tab-separated arguments, return
     * value, return type and time in ms.
     */
    private void toInfo(OlapNameContext nameContext, StringBuilder builder, OlapMdxDebugNode node) {
        builder.append(CdStringUtils.multiply(node.getDepth(), '.'));
        builder.append(node.getClass().getSimpleName());
        if (node instanceof OlapMdxDebugInstrNode) {
            builder.append("(").append(((OlapMdxDebugInstrNode) node).getInstrClassName()).append(")");
        }
        if (node instanceof OlapMdxDebugPreparedInstrNode) {
            builder.append("(").append(((OlapMdxDebugPreparedInstrNode) node).getInstrClassName()).append(")");
        }
        if (node instanceof OlapMdxDebugNodeNode) {
            builder.append("(").append(((OlapMdxDebugNodeNode) node).getNodeClassName()).append(")");
        }
        builder.append("\t {").append(node.getArgumentInfo(nameContext)).append("}");
        builder.append("\t").append(node.getReturnValue(nameContext));
        builder.append("\t {").append(node.getReturnType()).append("}");
        builder.append("\t    ").append(node.getExecTimeMillis()).append(" ms.");
        builder.append("\n");
        for (OlapMdxDebugNode child : node.getChildren()) {
            toInfo(nameContext, builder, child);
        }
    }

    /**
     * Starts at the effective root, so it throws CdRuntimeException when nothing was recorded.
     */
    public String toInfo(OlapNameContext nameContext) {
        StringBuilder builder = new StringBuilder();
        toInfo(nameContext, builder, getRoot());
        return builder.toString();
    }

    /**
     * Accepts scripts with zero or one statement and rejects more with DEBUGGER_SCRIPT_ERROR at
     * the script's location, which keeps getRoot's choice of child 0 the only statement.
     */
    @Override
    public void assertExecution(OlapScriptInstr instr) {
        List<OlapStatementInstr> statements = instr.getStatements();
        if (statements.size() > 1) {
            throw new OlapEvaluationException(instr.getLocationRange(), OlapErrorCode.DEBUGGER_SCRIPT_ERROR);
        }
    }
}
