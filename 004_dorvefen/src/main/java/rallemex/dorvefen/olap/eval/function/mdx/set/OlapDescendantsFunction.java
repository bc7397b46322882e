package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.ArrayList;
import java.util.List;

import static rallemex.dorvefen.olap.entity.option.OlapOption.*;

/**
 * Descendants(member [, level | distance [, flag]]): the descendants of the member (itself
 * included) at the level, or at the distance below it, in hierarchy order. The flag adds the members
 * above the level (BEFORE), below it (AFTER) or keeps the leaves down to the level (LEAVES); SELF by
 * default. Without level: the member and all its descendants, or all the leaves with LEAVES.
 */
public class OlapDescendantsFunction extends OlapMdxNavigationFunction {
  public static final String NAME = "Descendants";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 3) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // Position 1 is a value because it may be either a level or a number.
      return pos == 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
    }
  };

  public OlapDescendantsFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapMember member = args.toMember(context, 0, true);
    if (member == null) {
      return OlapSetFactory.empty();
    }
    // Null when the flag is missing; only these options are accepted.
    OlapOption flag = args.toOptionalOptionX(context, 2, SELF, AFTER, BEFORE, BEFORE_AND_AFTER, SELF_AND_AFTER, SELF_AND_BEFORE, SELF_BEFORE_AFTER, LEAVES);
    // The target depth starts at the member's own depth, which is kept when neither level nor
    // distance is given.
    int depth = member.getLevel().getDepth();
    if (args.isMissingArg(1)) {
      if (flag == null) {
        // With no level and no flag, the member and all its descendants are returned.
        flag = SELF_BEFORE_AFTER;
      } else if (flag == LEAVES) {
        // LEAVES without a level makes every descendant count as above the target, so the leaf
        // test alone selects the result.
        depth = Integer.MAX_VALUE;
      }
    } else {
      OlapEntity levelOrDistance = args.getNonMissingArgEntity(context, 1, "level|numeric");
      if (levelOrDistance instanceof OlapLevel level) {
        // A level of another hierarchy is an error, since depths of different hierarchies cannot
        // be compared.
        if (level.getHierarchy() != member.getHierarchy()) {
          return args.onFunctionError(context, 1, OlapErrorCode.DESCENDANTS_INVALID_LEVEL, level.getUniqueName(args.getNameContext(context)), member.getHierarchy().getUniqueName(args.getNameContext(context)));
        }
        depth = level.getDepth();
      } else if (levelOrDistance instanceof OlapNumericEntity distance) {
        // The distance is relative: a member at depth 1 with distance 2 targets depth 3. A
        // negative distance targets a depth above the member, so every descendant counts as below
        // it.
        depth += distance.intValue();
      } else {
        return args.onFunctionArgTypeMismatchError(context, 1, "level|numeric", levelOrDistance.getFriendlyTypeName());
      }
    }
    if (flag == null) {
      // With a level or a distance but no flag, only the members at the target depth are kept.
      flag = SELF;
    }
    // LEAVES sets before and self but never after, so the walk stops at the target level and keeps
    // leaves down to it.
    boolean before = flag == BEFORE || flag == BEFORE_AND_AFTER || flag == SELF_AND_BEFORE || flag == SELF_BEFORE_AFTER || flag == LEAVES;
    boolean self = flag == SELF || flag == SELF_AND_AFTER || flag == SELF_AND_BEFORE || flag == SELF_BEFORE_AFTER || flag == LEAVES;
    boolean after = flag == AFTER || flag == BEFORE_AND_AFTER || flag == SELF_AND_AFTER || flag == SELF_BEFORE_AFTER;

    // the walk stops at the level unless the members below it are asked for
    OlapMemberFilter filter = args.getMemberFilter(context);
    OlapIterator<OlapMember> descendants = member.getChildrenR(filter, after ? null : member.getHierarchy().getLevelForDistance(depth), true);
    // The iterator is reset before the first next(), as with the other iterators read here.
    descendants.reset();
    List<OlapMember> res = new ArrayList<>();
    OlapMember descendant;
    while ((descendant = descendants.next()) != null) {
      int descendantDepth = descendant.getLevel().getDepth();
      // Above the target depth keeps on before, at it on self, below it on after. For example,
      // with the member at depth 1, a level at depth 3 and BEFORE, depths 1 and 2 are kept.
      if ((descendantDepth < depth ? before : descendantDepth == depth ? self : after) && (flag != LEAVES || descendant.isMdxLeaf(filter))) {
        res.add(descendant);
      }
    }
    return OlapSetFactory.instance(res);
  }
}
