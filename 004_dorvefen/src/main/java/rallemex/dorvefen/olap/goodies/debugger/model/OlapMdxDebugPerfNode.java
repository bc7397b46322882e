package rallemex.dorvefen.olap.goodies.debugger.model;

import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The evaluations of one calculated member: how many and how long they took in total.
 */
public class OlapMdxDebugPerfNode extends OlapMdxDebugNode {
  private final List<OlapMdxDebugCalcMemberNode> calcMemberNodes = new ArrayList<>();

  public OlapMdxDebugPerfNode(OlapMdxDebugNodeCollector collector, @Nullable OlapMdxDebugNode parent) {
    // Start and end times are zero; the time shown is the sum over the recorded calc member nodes
    // instead.
    super(collector, parent, 0, 0);
  }

  public void addPerfNode(OlapMdxDebugCalcMemberNode node) {
    calcMemberNodes.add(node);
  }

  /**
   * Sums over all added nodes, e.g. three evaluations of 10, 20 and 5 ms give 35; with none added
   * it is 0.
   */
  public long getTotalTime() {
    long total = 0;
    for (OlapMdxDebugCalcMemberNode node : calcMemberNodes) {
      total += node.getExecTimeMillis();
    }
    return total;
  }

  @Override
  public long getExecTimeMillis() {
    return getTotalTime();
  }

  @Override
  public String getTitle(OlapNameContext nameContext) {
    // The name is taken from the first node added; with none it is "?", giving "? x0".
    OlapCalculatedMember member = calcMemberNodes.isEmpty() ? null : calcMemberNodes.get(0).getCalculatedMember();
    String name = member != null ? member.getUniqueName(nameContext) : "?";
    return name + " x" + calcMemberNodes.size() + " (" + CdTimeUtils.formatMillis(getTotalTime()) + ")";
  }
}
