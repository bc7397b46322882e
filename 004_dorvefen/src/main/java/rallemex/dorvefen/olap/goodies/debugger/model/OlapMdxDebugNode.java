/*
 * Models one node of an MDX evaluation debug tree. Each node records start and end times, a parent
 * link and a child list created on first use, and it shares a collector whose node count goes up
 * once per constructed node. Constructors attach the new node to its parent straight away, so the
 * tree grows while evaluation runs. Subclasses override the kind predicates and the title, range
 * and return-value hooks. After recording, the fix methods reshape the tree: empty tuple leaves
 * are dropped, and prepared and on-demand nodes are regrouped under new container nodes.
 */
package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.select.statistics.OlapMdxStatementEvalStatistics;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

public class OlapMdxDebugNode {
  /**
   * Shared by every node of one tree: each constructor bumps its node count, and the fix methods
   * pass it on to the container nodes they create.
   */
  protected final OlapMdxDebugNodeCollector collector;
  private final List<Info> infos = new ArrayList<>();
  protected long startTime;
  @Nullable
  protected OlapMdxDebugNode parent;
  /**
   * Stays null until the first addChild; every reader treats null as an empty list.
   */
  @Nullable
  protected List<OlapMdxDebugNode> children;
  /**
   * Holds -1 until onEnd when the node was built through the two-argument constructor.
   */
  protected long endTime;
  private boolean evalCached;
  /**
   * Once set by invalidateRangeR it is never cleared, so getRange returns null for good.
   */
  private boolean rangeInvalid;
  /**
   * May stay null; getDefaultMembersR then falls back to the nearest ancestor that has members.
   */
  private List<OlapMember> defaultMembers;
  @Nullable
  private String fastCrossjoinNonEmptyBehavior;

  /**
   * Both times are passed as -1, so the start becomes the current time and the end stays -1 until
   * onEnd.
   */
  public OlapMdxDebugNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    this(collector, parent, -1, -1);
  }

  public OlapMdxDebugNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent, long startTime, long endTime) {
    this.collector = collector;
    this.parent = parent;
    if (parent != null) {
      // The parent gets this node before the remaining fields are assigned, so the parent holds a
      // reference to a node that is not yet fully set up.
      parent.addChild(this);
    }
    this.startTime = startTime == -1 ? System.currentTimeMillis() : startTime;
    this.endTime = endTime;
    collector.incrementNodeCount();
  }

  /**
   * Seeds the default members with the given list as is, so later onDefaultMember calls append to
   * that same list.
   */
  protected OlapMdxDebugNode(OlapMdxDebugNodeCollector collector,
                             @Nullable OlapMdxDebugNode parent,
                             @Nullable List<OlapMember> defaultMembers,
                             long startTime, long endTime) {
    this.collector = collector;
    this.parent = parent;
    if (parent != null) {
      parent.addChild(this);
    }
    this.startTime = startTime == -1 ? System.currentTimeMillis() : startTime;
    this.endTime = endTime;
    this.defaultMembers = defaultMembers;
    collector.incrementNodeCount();
  }

  public boolean isScript() {
    return false;
  }

  public boolean isWith() {
    return false;
  }

  public boolean isAxes() {
    return false;
  }

  public boolean isAxis() {
    return false;
  }

  public boolean isSlicer() {
    return false;
  }

  public boolean isSubSelect() {
    return false;
  }

  public boolean isCells() {
    return false;
  }

  public boolean isTupleNode() {
    return false;
  }

  public boolean isOnDemand() {
    return false;
  }

  /**
   * Repeated calls join the texts with newlines: "A" and then "B" gives "A\nB".
   */
  public void onFastCrossjoinNonEmptyBehavior(String nonEmptyBehavior) {
    if (fastCrossjoinNonEmptyBehavior == null) {
      fastCrossjoinNonEmptyBehavior = nonEmptyBehavior;
    } else {
      fastCrossjoinNonEmptyBehavior = fastCrossjoinNonEmptyBehavior + "\n" + nonEmptyBehavior;
    }
  }

  @Nullable
  public String getFastCrossjoinNonEmptyBehavior() {
    return fastCrossjoinNonEmptyBehavior;
  }

  public void onDefaultMember(OlapMember member) {
    if (defaultMembers == null) {
      defaultMembers = new ArrayList<>();
    }
    defaultMembers.add(member);
  }

  public List<OlapMember> getDefaultMembers() {
    return defaultMembers;
  }

  /**
   * Only the last call counts; an earlier true is overwritten by a later false.
   */
  public void onCachedTupleValue(boolean cached) {
    this.evalCached = cached;
  }

  public boolean isEvalCached() {
    return evalCached;
  }

  public void clearChildren() {
    if (children != null) {
      children.clear();
    }
  }

  public int getChildrenCount() {
    return children == null ? 0 : children.size();
  }

  /**
   * Returns -1 both when no list exists and when List.indexOf finds no equal element.
   */
  public int indexOfChild(OlapMdxDebugNode child) {
    if (children == null) {
      return -1;
    }
    return children.indexOf(child);
  }

  public void addChild(OlapMdxDebugNode child) {
    if (children == null) {
      children = new ArrayList<>();
    }
    children.add(child);
  }

  /**
   * Positional insertion needs an existing list; moveBefore calls it after removeChild, which
   * keeps the list even when it is empty.
   */
  public void addChild(int pos, OlapMdxDebugNode child) {
    if (children == null) {
      throw new CdProgrammingException("inconsistent call: no children");
    }
    children.add(pos, child);
  }

  public void removeChild(OlapMdxDebugNode child) {
    if (children != null) {
      children.remove(child);
    }
  }

  /**
   * With no list, any index throws, and the message is "empty-" followed by the index.
   */
  public OlapMdxDebugNode getChild(int index) {
    if (children == null) {
      throw new IndexOutOfBoundsException("empty-" + index);
    }
    return children.get(index);
  }

  public void sortChildren(Comparator<OlapMdxDebugNode> comparator) {
    if (children != null) {
      Collections.sort(children, comparator);
    }
  }

  /**
   * Reparents the children of from in their order and appends them after this node's own children;
   * the source list is cleared only after the loop, so the indices stay valid while reading.
   */
  public void adoptChildren(OlapMdxDebugNode from) {
    int fromChildrenCount = from.getChildrenCount();
    for (int idx = 0; idx < fromChildrenCount; ++idx) {
      OlapMdxDebugNode fromChild = from.getChild(idx);
      fromChild.parent = this;
      addChild(fromChild);
    }
    from.clearChildren();
  }

  /**
   * Detaches this node from its current parent, then appends it last under node, which must not be
   * null.
   */
  public void moveToNode(OlapMdxDebugNode node) {
    if (this.parent != null) {
      this.parent.removeChild(this);
    }
    this.parent = node;
    this.parent.addChild(this);
  }

  /**
   * Removing and re-adding moves this node to the end of its parent's child list.
   */
  public void moveLast() {
    OlapMdxDebugNode myParent = this.parent;
    if (myParent != null) {
      myParent.removeChild(this);
      myParent.addChild(this);
    }
  }

  /**
   * The target index is looked up after the removal, so it matches the shortened list. If node is
   * not found, this node is not re-added, although its parent field still points at the old
   * parent.
   */
  public void moveBefore(OlapMdxDebugNode node) {
    OlapMdxDebugNode myParent = this.parent;
    if (myParent != null) {
      myParent.removeChild(this);
      int pos = myParent.indexOfChild(node);
      if (pos != -1) {
        myParent.addChild(pos, this);
      }
    }
  }

  @Nullable
  public OlapMdxDebugNode getParent() {
    return parent;
  }

  /**
   * Clearing parent makes getDepth return 0 and stops default-member lookups from reaching the old
   * ancestors.
   */
  public void remove() {
    if (parent != null) {
      parent.removeChild(this);
      parent = null;
    }
  }

  /**
   * Returns the live child list, so edits show up in the tree; when no list exists it returns an
   * immutable empty list.
   */
  public List<OlapMdxDebugNode> getChildren() {
    return children == null ? Collections.emptyList() : children;
  }

  public boolean hasChildren() {
    return children != null && !children.isEmpty();
  }

  public String getTitle(OlapNameContext nameContext) {
    return "?";
  }

  public String getFormula() {
    return "";
  }

  @Nullable
  public String getTuple(OlapNameContext nameContext) {
    return null;
  }

  /**
   * Final, so the invalidation check always runs before the subclass hook doGetRange.
   */
  @Nullable
  public final Range getRange() {
    if (rangeInvalid) {
      return null;
    }
    return doGetRange();
  }

  protected Range doGetRange() {
    return null;
  }

  /**
   * Marks this node and its whole subtree, depth first.
   */
  protected void invalidateRangeR() {
    this.rangeInvalid = true;
    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        child.invalidateRangeR();
      }
    }
  }

  /**
   * A root gives 0, its child 1, and a grandchild 2.
   */
  public int getDepth() {
    return parent == null ? 0 : 1 + parent.getDepth();
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  /**
   * While endTime is still -1, this gives a negative value.
   */
  public long getExecTimeMillis() {
    return endTime - startTime;
  }

  /**
   * Adds up only the direct children's times, not those of deeper descendants.
   */
  public long getExecTimeMillisFromChildren() {
    long ms = 0;
    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        ms += child.getExecTimeMillis();
      }
    }
    return ms;
  }

  public void onEnd() {
    this.endTime = System.currentTimeMillis();
  }

  /**
   * Works post-order, so the children are cleaned first. Example: a tuple node T whose only child
   * is an empty tuple node U loses U, then has 0 children, and is removed by its own parent in
   * turn. Axis and slicer nodes keep their empty tuple children. Removals are collected first so
   * the loop does not change the list it is iterating.
   */
  public void fixTupleNodes() {
    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        child.fixTupleNodes();
      }
      if (!isAxis() && !isSlicer()) {
        List<OlapMdxDebugNode> toRemove = new ArrayList<>();
        for (OlapMdxDebugNode child : children) {
          if (child.isTupleNode() && child.getChildrenCount() == 0) {
            toRemove.add(child);
          }
        }
        for (OlapMdxDebugNode node : toRemove) {
          node.remove();
        }
      }
    }
  }

  /**
   * Looks only at the first axes child, collects the prepare nodes directly beneath it, and moves
   * them into a new prepared-nodes container built with this node as its parent.
   */
  public void fixPreparedAxisNodes() {
    if (children != null) {
      List<OlapMdxDebugInstrPrepareNode> pNodes = new ArrayList<>();
      for (OlapMdxDebugNode child : children) {
        if (!(child instanceof OlapMdxDebugAxesNode)) {
          continue;
        }
        OlapMdxDebugAxesNode axes = (OlapMdxDebugAxesNode) child;
        for (OlapMdxDebugNode axesChild : axes.getChildren()) {
          if (axesChild instanceof OlapMdxDebugInstrPrepareNode) {
            pNodes.add((OlapMdxDebugInstrPrepareNode) axesChild);
          }
        }
        break;
      }
      if (!pNodes.isEmpty()) {
        OlapMdxDebugPreparedNodes preparedNodes = new OlapMdxDebugPreparedNodes(collector, this);
        for (OlapMdxDebugInstrPrepareNode pNode : pNodes) {
          pNode.moveToNode(preparedNodes);
        }
      }
    }
  }

  /**
   * Each on-demand node found moves under one new container. If its parent is a prepare node, a
   * fork of that parent is made; the node moves into the fork, and the fork moves into the
   * container, so the prepare context stays visible.
   */
  public void fixOnDemandNodes() {
    List<OlapMdxDebugNode> onDemandNodes = new ArrayList<>();
    findOnDemandNodes(onDemandNodes);
    if (!onDemandNodes.isEmpty()) {
      OlapMdxDebugOnDemandNodes onDemandNode = new OlapMdxDebugOnDemandNodes(collector, this);
      for (OlapMdxDebugNode node : onDemandNodes) {
        OlapMdxDebugNode nodeParent = node.getParent();
        if (nodeParent instanceof OlapMdxDebugInstrPrepareNode) {
          OlapMdxDebugInstrPrepareNode parentNode = (OlapMdxDebugInstrPrepareNode) nodeParent;
          OlapMdxDebugNode parentX = parentNode.forkForOnDemandFix();
          node.moveToNode(parentX);
          parentX.moveToNode(onDemandNode);
        } else {
          node.moveToNode(onDemandNode);
        }
      }
    }
  }

  /**
   * Depth first. When a child is on demand it is added, and the scan of this child list stops, so
   * later siblings and the on-demand node's own subtree are not searched.
   */
  private void findOnDemandNodes(List<OlapMdxDebugNode> onDemandNodes) {
    if (children != null) {
      for (OlapMdxDebugNode child : children) {
        if (child.isOnDemand()) {
          onDemandNodes.add(child);
          return;
        }
        child.findOnDemandNodes(onDemandNodes);
      }
    }
  }

  protected String asReturnType(@Nullable OlapScalarEntity value) {
    // Calls getXmlaType with a null argument and shows the resulting type as text.
    return value == null ? "<null>" : value.getXmlaType(null).toString();
  }

  protected String asReturnValue(@Nullable OlapEntity value) {
    return value == null ? "<null>" : value.toString();
  }

  protected String asReturnValueExtraInfo(@Nullable OlapEntity value) {
    return "";
  }

  protected String asReturnType(@Nullable OlapEntity value) {
    return value == null ? "<null>" : value.getFriendlyTypeName();
  }

  /**
   * Calculated members are shown by their formula text; all other entities use their debugger
   * value string.
   */
  protected String asReturnValue(OlapNameContext nameContext, @Nullable OlapEntity entity) {
    if (entity == null) {
      return "<null>";
    }
    if (entity instanceof OlapCalculatedMember) {
      OlapCalculatedMember calculatedMember = (OlapCalculatedMember) entity;
      return calculatedMember.getFormula().toStringForDebugger();
    }
    return entity.toStringForDebuggerAsValue();
  }

  protected String asReturnValueExtraInfo(OlapNameContext nameContext, OlapEntity entity) {
    if (entity instanceof OlapTupleSet) {
      OlapTupleSet set = (OlapTupleSet) entity;
      // Shows the tuple count, for example "size:3", through _sizeSlow; other entity kinds give
      // "".
      return "size:" + set._sizeSlow();
    }
    return "";
  }

  protected String asReturnType(Throwable exception) {
    return exception.getClass().getSimpleName();
  }

  protected String asReturnValue(Throwable exception) {
    return exception.getMessage();
  }

  public String getReturnType() {
    return "";
  }

  public String getReturnValueExtraInfo(OlapNameContext nameContext) {
    return "";
  }

  /**
   * Walks up the parent chain to the nearest node with a non-empty list, or gives null when none
   * has one.
   */
  @Nullable
  private List<OlapMember> getDefaultMembersR() {
    if (defaultMembers != null && !defaultMembers.isEmpty()) {
      return defaultMembers;
    }
    if (parent != null) {
      return parent.getDefaultMembersR();
    }
    return null;
  }

  /**
   * Joins the unique names with commas, such as "a,b", and gives "" when no node in the chain has
   * members.
   */
  public String getDefaultMembers(OlapNameContext nameContext) {
    List<OlapMember> defaultMembers = getDefaultMembersR();
    if (defaultMembers == null || defaultMembers.isEmpty()) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (OlapMember defaultMember : defaultMembers) {
      String name = defaultMember.getUniqueName(nameContext);
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(name);
    }
    return sb.toString();
  }

  public String getReturnValue(OlapNameContext nameContext) {
    return "";
  }

  public String getArgumentInfo(OlapNameContext nameContext) {
    return "";
  }

  /**
   * Appends three counters on each call, so calling it twice lists each counter twice.
   */
  public void addStats(OlapMdxStatementEvalStatistics stats) {
    infos.add(new Info("tuple-aggregate", String.valueOf(stats.tupleAggregateCount())));
    infos.add(new Info("tuple-aggregate-set", String.valueOf(stats.tupleAggregateSetCount())));
    infos.add(new Info("set-evaluator", String.valueOf(stats.setEvaluatorCount())));
  }

  public List<Info> getInfos() {
    return infos;
  }

  @Override
  public String toString() {
    // Passes a null name context, so a subclass title must cope with null.
    return getTitle(null);
  }

  /**
   * Location of a node in the MDX text, built by subclasses from instruction location ranges; the
   * With node sorts its children by from.
   */
  public static class Range {
    public final String mdxHash;
    public final int from;
    public final int to;
    public final int lineNumber;

    public Range(String mdxHash, int from, int to, int lineNumber) {
      this.mdxHash = mdxHash;
      this.from = from;
      this.to = to;
      this.lineNumber = lineNumber;
    }
  }

  public static class Info {
    public final String name;
    public final String value;

    public Info(String name, String value) {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Pre-order walk: the visitor sees a node before its children, and returning false skips that
   * node's subtree.
   */
  public void visitNodes(Predicate<OlapMdxDebugNode> visitor) {
    if (visitor.test(this)) {
      if (children != null) {
        children.forEach(child -> child.visitNodes(visitor));
      }
    }
  }

  public String getExecTimeMillisAsString() {
    return CdTimeUtils.formatMillis(getExecTimeMillis());
  }
}
