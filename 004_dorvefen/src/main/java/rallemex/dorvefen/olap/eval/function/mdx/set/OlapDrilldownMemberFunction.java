package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapLookaheadIterator;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * DrilldownMember(set1, set2 [, RECURSIVE] [, INCLUDE_CALC_MEMBERS]): each tuple of set1 whose member
 * (of the hierarchy of set2) is in set2 is followed by the tuples of its children, unless set1
 * already has them after it; with RECURSIVE the children in set2 are drilled too. Excel writes the
 * flag as the fifth argument.
 */
public class OlapDrilldownMemberFunction extends OlapAbstractDrilldownMemberFunction {
  public static final String NAME = "DrilldownMember";

  /**
   * RECURSIVE is the option at position 2; positions 3 and 4 may hold INCLUDE_CALC_MEMBERS.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, 5) {
    @Override
    public boolean isOption(int pos) {
      return pos == 2;
    }
  };

  public OlapDrilldownMemberFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapPreparedInstr prepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args) {
    // Shares the flag preparation of DrilldownLevel from position 3 on, so the flag is taken in
    // either of the last two positions.
    return doPrepareFunctionCall(context, callInstr, args, OlapDrilldownLevelFunction.prepareArgs(context, args, 3));
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapTupleSet<? extends OlapTuple> set1 = args.toSet(context, 0, true);
    // A null set1 gives the empty set; a null set2 leaves set1 unchanged.
    if (set1 == null) {
      return OlapSetFactory.empty();
    }
    OlapTupleSet<OlapMember> set2 = args.toMemberSet(context, 1, true);
    if (set2 == null) {
      return set1;
    }
    boolean recursive = !args.isMissingArg(2) && args.toOption(context, 2, OlapOption.RECURSIVE) == OlapOption.RECURSIVE;
    boolean includeCalcMembers = false;
    // The flag is on when any argument from position 3 on evaluates to TRUE.
    for (int ii = 3; ii < args.size(); ii++) {
      includeCalcMembers |= !args.isMissingArg(ii) && args.toValue(context, ii, OlapDrilldownLevelFunction.INCLUDE_CALC_MEMBERS) == OlapBooleanEntity.TRUE;
    }

    Set<OlapMember> xset2 = setupSetExpression2(set2);
    // Nothing to drill: set1 is returned unchanged.
    if (xset2.isEmpty()) {
      return set1;
    }

    List<OlapTuple> drilldown = new ArrayList<>();
    OlapIterator<? extends OlapTuple> set1Iterator = set1.getIterator(false);
    // The lookahead shows the next tuple of set1 before the current one is drilled.
    OlapLookaheadIterator<? extends OlapTuple> tuples1 = new OlapLookaheadIterator<>(set1Iterator);
    tuples1.reset();
    // -2 means not computed yet, distinct from the -1 that getMemberPos gives for a hierarchy
    // absent from the tuple.
    int drilldownPos = -2;
    OlapTuple tuple1;
    while ((tuple1 = tuples1.next()) != null) {
      // the drilled position is the one of the hierarchy of set2 (the same in every tuple)
      if (drilldownPos == -2) {
        drilldownPos = tuple1.getMemberPos(xset2.iterator().next().getHierarchy());
      }
      if (drilldownPos == -1) {
        // When set2's hierarchy is not in set1's tuples, set1 is returned unchanged.
        return set1;
      }
      drilldown.add(tuple1);
      // A tuple already followed by one of its children in set1 is not drilled, so its children
      // are not added twice.
      if (!isChild(tuple1, tuples1.lookahead(), drilldownPos)) {
        drilldownR(context, args, drilldown, tuple1, drilldownPos, xset2, recursive, includeCalcMembers);
      }
    }
    return OlapSetFactory.instance(drilldown);
  }

  private static void drilldownR(GFContext context, GFFunctionArgs args, List<OlapTuple> drilldown, OlapTuple tuple, int drilldownPos, Set<OlapMember> xset2,
                   boolean recursive, boolean includeCalcMembers) {
    // Only tuples whose member is in set2 are drilled; with RECURSIVE the recursion stops at
    // children that are not in set2.
    if (!xset2.contains(tuple.getMember(drilldownPos))) {
      return;
    }
    for (OlapTuple child : OlapDrilldownLevelFunction.drilldown(context, args, tuple, drilldownPos, includeCalcMembers)) {
      drilldown.add(child);
      // Depth first: each child is directly followed by its own drilled children, before its next
      // sibling.
      if (recursive) {
        drilldownR(context, args, drilldown, child, drilldownPos, xset2, true, includeCalcMembers);
      }
    }
  }
}
