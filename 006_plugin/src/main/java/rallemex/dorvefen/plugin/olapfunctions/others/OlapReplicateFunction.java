/*
 * Repeats a member or a member set a given number of times into a new set. A single member gives
 * that many copies of itself. A member set is repeated as a whole block, keeping its order. A
 * count of zero or less, an MDX null input, an empty set, or a first argument that is neither a
 * member nor a member set all give an empty set.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.Arrays;
import java.util.List;

public class OlapReplicateFunction extends OlapNonScalarEntityFunction {

  public static final String NAME = "Replicate";
  /**
   * Exactly two arguments; the count at position 1 is a plain value.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        case 1:
          return OlapFunctionArgumentType.VALUE;
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapReplicateFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The count is read first, so a count of 0 or less returns empty without evaluating argument
    // 0.
    int times = args.toInteger(context, 1);
    if (times <= 0)
      return OlapSetFactory.empty();

    OlapMember member = args.toMemberIfApplicable(context, 0);
    if (member != null) {
      if (member.isMdxNull())
        return OlapSetFactory.empty();
      OlapMember[] members = new OlapMember[times];
      Arrays.fill(members, member);
      return OlapSetFactory.instance(members);
    }

    OlapTupleSet<OlapMember> memberSet = args.toMemberSet(context, 0, true);
    if (memberSet != null && !memberSet.isMdxNull()) {
      List<OlapMember> memberList = memberSet.asTupleList().getTuples();
      int listSize = memberList.size();
      if (listSize == 0)
        return OlapSetFactory.empty();

      // Whole blocks are laid out one after another. For example, times 2 with members A, B fills
      // indices j*2+i as A, B, A, B.
      OlapMember[] members = new OlapMember[times * listSize];
      for (int j = 0; j < times; j++)
        for (int i = 0; i < listSize; i++)
          members[j * listSize + i] = memberList.get(i);

      return OlapSetFactory.instance(members);
    }

    // Reached when argument 0 is neither a member nor a non-null member set.
    return OlapSetFactory.empty();
  }


}
