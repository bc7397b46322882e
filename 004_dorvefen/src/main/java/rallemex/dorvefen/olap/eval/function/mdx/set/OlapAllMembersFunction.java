/*
 * Implements AllMembers: given a level, a hierarchy, or a dimension reduced to its only hierarchy,
 * it returns the filtered regular members together with the calculated members that belong to that
 * level or hierarchy. When no calculated member matches, the regular member set is returned
 * unchanged. Otherwise the matching calculated members are sorted by rank, and AllMembersIterator
 * merges them into the regular member stream by comparing ranks. The iterator holds one pending
 * regular member and a working queue of calculated members. reset and newInstance rebuild both
 * from the unchanged ranked list.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.olapiterator.OlapBaseIterator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class OlapAllMembersFunction extends OlapNonScalarEntityFunction {
  public static final String NAME = "AllMembers";
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapAllMembersFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // Argument 0 must be present, and the string names the kinds accepted for the error message.
    final OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "level|hierarchy|dimension");

    if (arg0 instanceof OlapLevel) {
      return doEvalForLevelForCluster(context, args, (OlapLevel) arg0);
    }
    if (arg0 instanceof OlapHierarchy) {
      return doEvalForHierarchyForCluster(context, args, (OlapHierarchy) arg0);
    }
    if (arg0 instanceof OlapDimension) {
      // A dimension is resolved to its single hierarchy and then follows exactly the hierarchy
      // path.
      final OlapHierarchy hierarchy = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
      return doEvalForHierarchyForCluster(context, args, hierarchy);
    }

    // Any other entity kind is reported as a type mismatch, and the handler's result is cast to
    // the return type.
    return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(context, 0, "level|hierarchy|dimension", arg0.getFriendlyTypeName());
  }

  public static OlapNonScalarEntity doEvalForLevelForCluster(GFContext context, GFFunctionArgs args, OlapLevel level) {
    // Collect all relevant calculated members, ranked
    final List<OlapMember> levelCalcMembers = new ArrayList<OlapMember>();
    for (OlapMember calcMember : args.getAllCalculatedMembers(context)) {
      // For a level, calculated members are matched by level equality, not by hierarchy.
      if (calcMember.getLevel().equals(level)) {
        levelCalcMembers.add(calcMember);
      }
    }

    final OlapTupleSet<OlapMember> levelMembers = level.getMembers(args.getMemberFilter(context));

    // The fast path avoids wrapping the set in the merging iterator when there is nothing to
    // merge.
    if (levelCalcMembers.isEmpty()) {
      return levelMembers;
    }
    return createAllMembersIterator(levelCalcMembers, levelMembers);
  }

  public static OlapNonScalarEntity doEvalForHierarchyForCluster(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy) {
    // Collect all relevant calculated members, ranked
    final List<OlapMember> hierarchyCalcMembers = new ArrayList<OlapMember>();
    for (OlapMember calcMember : args.getAllCalculatedMembers(context)) {
      // For a hierarchy, every calculated member of that hierarchy is kept, whatever its level.
      if (calcMember.getHierarchy().equals(hierarchy)) {
        hierarchyCalcMembers.add(calcMember);
      }
    }

    final OlapTupleSet<OlapMember> hierarchyMembers = hierarchy.getMembers(args.getMemberFilter(context));

    if (hierarchyCalcMembers.isEmpty()) {
      return hierarchyMembers;
    }
    return createAllMembersIterator(hierarchyCalcMembers, hierarchyMembers);
  }

  private static OlapNonScalarEntity createAllMembersIterator(List<OlapMember> calcMembers, OlapTupleSet<OlapMember> members) {
    // This sorts the caller's list in place into ascending rank, which the merge in safeNext
    // relies on.
    Collections.sort(calcMembers, OlapMember.RANK_COMPARATOR);
    final OlapIterator<OlapMember> allMembers = new AllMembersIterator(members, calcMembers);
    return OlapSetFactory.instance(allMembers);
  }

  /**
   * Custom iterator to iterate over members as well as calculated members in the good order
   */
  static class AllMembersIterator extends OlapBaseIterator<OlapMember> {
    private final OlapTupleSet<OlapMember> regularMembers;
    private final List<OlapMember> rankedCalcMembers;
    private final OlapIterator<OlapMember> members;
    /**
     * The working queue is consumed from its front, while rankedCalcMembers is never modified, so
     * reset can refill the queue.
     */
    private final List<OlapMember> notReturnedCalcMembers;
    /**
     * This holds a regular member already pulled from members but not yet returned, or null when
     * none is pending.
     */
    private OlapMember member;

    AllMembersIterator(OlapTupleSet<OlapMember> regularMembers, List<OlapMember> rankedCalcMembers) {
      this.regularMembers = regularMembers;
      this.rankedCalcMembers = rankedCalcMembers;
      this.members = regularMembers.getIterator(false);
      this.notReturnedCalcMembers = new ArrayList<OlapMember>(rankedCalcMembers);
    }

    @Nullable
    @Override
    public OlapTupleDimensionality getTupleDimensionality() {
      return members.getTupleDimensionality();
    }

    @Override
    public long fastEstimatedSize() {
      long size = regularMembers.fastEstimatedSize();

      // -1 means the regular set's size is unknown, so the combined size is unknown too.
      if (size == -1){
        return -1;
      }
      
      // The size adds the calculated members to the regular estimate, for example 10 regular and 2
      // calculated give 12.
      size += rankedCalcMembers.size();
      return size;
    }

    @Override
    public boolean mightHaveCalcMember() {
      // When there are no calculated members, this defers to the regular set; otherwise it reports
      // true.
      if (rankedCalcMembers.isEmpty()) {
        return regularMembers.mightHaveCalcMember();
      }
      return !rankedCalcMembers.isEmpty();
    }

    @Override
    public boolean isMemberIterator() {
      return true;
    }

    @Override
    public boolean isMembersCrossjoin() {
      return true;
    }

    @Override
    public void reset() {
      // Clearing the pending member, rewinding members and refilling the queue together restart
      // the merge from the beginning.
      member = null;
      members.reset();
      notReturnedCalcMembers.clear();
      notReturnedCalcMembers.addAll(rankedCalcMembers);
    }

    @SuppressWarnings("ConstantConditionsâ€‹")
    @Nullable
    @Override
    protected OlapMember safeNext() {
      // The next regular member is pulled only when none is pending, so a member held back by a
      // smaller-ranked calculated member is not lost.
      if (member == null) {
        member = members.next();
      }

      //Returning remaining calc members, if any
      if (member == null) {
        // Once the regular members run out, the remaining calculated members are drained in rank
        // order, and null then ends the iteration.
        if (!notReturnedCalcMembers.isEmpty()) {
          return notReturnedCalcMembers.remove(0);
        }
        return null;
      }

      //Comparing with nextCalcMember before return member
      if (!notReturnedCalcMembers.isEmpty()) {
        OlapMember nextCalcMember = notReturnedCalcMembers.get(0);
        // The comparison is strict, so a calculated member with the same rank follows the regular
        // one. With regular ranks 1, 2, 3 and one calculated member of rank 2, the order is
        // regular 1, regular 2, calculated 2, regular 3.
        if (nextCalcMember.getRank().compareTo(member.getRank()) < 0) {
          // The pending regular member stays in member and is returned on a later call.
          return notReturnedCalcMembers.remove(0);
        }
      }

      final OlapMember nextMember = member;
      member = null;
      return nextMember;
    }

    @Override
    public AllMembersIterator newInstance() {
      // The new instance shares the already sorted list but gets its own regular iterator and
      // queue.
      return new AllMembersIterator(regularMembers, rankedCalcMembers);
    }
  }
}
