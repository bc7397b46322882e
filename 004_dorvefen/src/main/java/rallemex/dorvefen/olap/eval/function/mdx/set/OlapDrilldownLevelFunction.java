package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.literal.OlapLiteralPreparedInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.List;

/**
 * DrilldownLevel(set [, level [, index]] [, INCLUDE_CALC_MEMBERS]): each tuple whose member (at the
 * position of the level's hierarchy, at index, else the first one) is at the level (by default the
 * lowest level found there in the set) is followed by the tuples of its children; with
 * INCLUDE_CALC_MEMBERS the calculated children are drilled too.
 */
public class OlapDrilldownLevelFunction extends OlapMdxNavigationFunction {
  public static final String NAME = "DrilldownLevel";

  /**
   * The flag Excel writes after the arguments of DrilldownLevel and DrilldownMember.
   */
  public static final String INCLUDE_CALC_MEMBERS = "INCLUDE_CALC_MEMBERS";

  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(1, 4) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      // The index at position 2 is read as a value.
      return pos == 2 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
    }
  };

  public OlapDrilldownLevelFunction() {
    super(NAME, ARGS);
  }

  /**
   * The INCLUDE_CALC_MEMBERS flag is not an entity to look up: it is prepared as true.
   */
  @Override
  public OlapPreparedInstr prepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args) {
    // Flags are looked for from position 3 on, after the set, the level and the index.
    return doPrepareFunctionCall(context, callInstr, args, prepareArgs(context, args, 3));
  }

  /**
   * The (non-missing) arguments prepared, an INCLUDE_CALC_MEMBERS flag from flagPos on as true.
   */
  static OlapPreparedInstr[] prepareArgs(IOlapPrepareContext context, OlapInstr[] args, int flagPos) {
    // Same length as args; a missing argument stays null.
    OlapPreparedInstr[] pArgs = new OlapPreparedInstr[args.length];
    for (int ii = 0; ii < args.length; ii++) {
      if (args[ii] != null) {
        // An identifier equal to INCLUDE_CALC_MEMBERS becomes the literal TRUE only at flagPos or
        // later; at lower positions it is prepared normally and looked up as an entity.
        pArgs[ii] = ii >= flagPos && isIncludeCalcMembers(args[ii]) ? new OlapLiteralPreparedInstr(args[ii], OlapBooleanEntity.TRUE) : args[ii].prepare(context);
      }
    }
    return pArgs;
  }

  private static boolean isIncludeCalcMembers(OlapInstr arg) {
    // The match is case-insensitive and only accepts a single regular name.
    return arg instanceof OlapIdentifierInstr id && OlapCaseInsensitiveName.equals(INCLUDE_CALC_MEMBERS, id.getId().asSingleRegularName());
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapTupleSet<? extends OlapTuple> set = args.toSet(context, 0);
    List<? extends OlapTuple> tuples = set.asTupleList().getTuples();
    // The empty set is returned as is; the code below reads tuples.get(0).
    if (tuples.isEmpty()) {
      return set;
    }
    // The flag is on only when the fourth argument evaluates to TRUE.
    boolean includeCalcMembers = !args.isMissingArg(3) && args.toValue(context, 3, INCLUDE_CALC_MEMBERS) == OlapBooleanEntity.TRUE;

    OlapLevel level = null;
    int pos = 0;
    if (!args.isMissingArg(1)) {
      OlapEntity arg1 = args.getNonMissingArgEntity(context, 1, "level");
      if (!(arg1 instanceof OlapLevel)) {
        return args.onFunctionArgTypeMismatchError(context, 1, "level", arg1.getFriendlyTypeName());
      }
      level = (OlapLevel) arg1;
      // The position is read from the first tuple and used for every tuple.
      pos = tuples.get(0).getMemberPos(level.getHierarchy());
      if (pos == -1) {
        // When the level's hierarchy is not in the tuples, nothing is drilled.
        return set;
      }
    } else if (!args.isMissingArg(2)) {
      pos = args.toInteger(context, 2);
      // The index is checked against the first tuple: with 3 members the allowed range is [0..2].
      if (pos < 0 || pos >= tuples.get(0).getMemberCount()) {
        return args.onFunctionError(context, 2, OlapErrorCode.OUT_OF_RANGE, "index", pos, "[0.." + (tuples.get(0).getMemberCount() - 1) + "]");
      }
    }
    if (level == null) {
      // Without a level, the deepest level found at pos is drilled; members at depths 1, 2 and 2
      // select depth 2, and ties keep the first level met.
      for (OlapTuple tuple : tuples) {
        OlapLevel memberLevel = tuple.getMember(pos).getLevel();
        if (level == null || memberLevel.getDepth() > level.getDepth()) {
          level = memberLevel;
        }
      }
    }

    List<OlapTuple> res = new ArrayList<>();
    for (OlapTuple tuple : tuples) {
      res.add(tuple);
      // Only members exactly at the level are drilled; deeper and shallower ones are kept without
      // children.
      if (tuple.getMember(pos).getLevel().equals(level)) {
        res.addAll(drilldown(context, args, tuple, pos, includeCalcMembers));
      }
    }
    return OlapSetFactory.instance(res);
  }

  /**
   * The tuples where the member at pos is replaced by each of its children, the calculated ones
   * last when asked for.
   */
  static List<? extends OlapTuple> drilldown(GFContext context, GFFunctionArgs args, OlapTuple tuple, int pos, boolean includeCalcMembers) {
    // The regular children come from the tuple itself, through both the member filter and the
    // tuple filter.
    List<? extends OlapTuple> children = tuple.drilldown(args.getMemberFilter(context), args.getTupleFilter(context), pos).asTupleList().getTuples();
    if (!includeCalcMembers) {
      return children;
    }
    // Calculated children are appended after the regular ones, in the order
    // getAllCalculatedMembers returns them.
    List<OlapTuple> res = new ArrayList<>(children);
    OlapMember member = tuple.getMember(pos);
    for (OlapMember calcMember : args.getAllCalculatedMembers(context)) {
      // Only calculated members whose parent is the drilled member qualify.
      if (member.equals(calcMember.getParent())) {
        OlapMember[] members = tuple.getMembers();
        members[pos] = calcMember;
        // Each qualifying calculated member gives a new tuple with it at pos, the other members
        // unchanged.
        res.add(OlapTupleFactory.instance(context, args.getTupleDimensionalityCache(context), members));
      }
    }
    return res;
  }
}
