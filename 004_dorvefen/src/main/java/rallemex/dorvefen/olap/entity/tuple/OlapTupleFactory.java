package rallemex.dorvefen.olap.entity.tuple;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Creates tuples: a single member is its own tuple, no member gives the blank tuple.
 */
public abstract class OlapTupleFactory {
  /**
   * The members must belong to different hierarchies (not checked).
   */
  public static OlapTuple instance(OlapTupleDimensionality dimensionality, OlapMember[] members) {
    // No hierarchy check is made here: the caller must give distinct hierarchies and a matching
    // dimensionality. A single member is returned as is and the dimensionality ignored. No member
    // gives the blank tuple.
    if (members.length == 1) {
      return members[0];
    }
    if (members.length == 0) {
      return OlapBlankTuple.INSTANCE;
    }
    return new OlapMembersTuple(dimensionality, members);
  }

  public static OlapTuple instance(@Nullable IOlapEvaluationExceptionContext context, @Nullable OlapTupleDimensionalityCache cache, OlapMember[] members) {
    return instance(context, cache, null, members);
  }

  /**
   * Checks that the members belong to different hierarchies; the dimensionality is computed when
   * null.
   */
  public static OlapTuple instance(@Nullable IOlapEvaluationExceptionContext context, @Nullable OlapTupleDimensionalityCache cache, @Nullable OlapTupleDimensionality dimensionality, OlapMember[] members) {
    // Tested first, so a single member skips the cache and the check.
    if (members.length == 1) {
      return members[0];
    }
    // A given dimensionality is used as is and not added to the cache.
    OlapTupleDimensionality tupleDimensionality = dimensionality != null ? dimensionality : OlapTupleDimensionalityFactory.create(cache, members);
    // Members on the same hierarchy set only one bit, so the count falls below the member count.
    // Example: (A1, A2, B) gives 2 bits for 3 members and throws. An empty array gives 0 = 0 and
    // the blank tuple.
    if (tupleDimensionality.cardinality() != members.length) {
      throw new OlapEvaluationException(context, OlapErrorCode.INVALID_TUPLE_DIMENSIONALITY, toString(members));
    }
    return instance(tupleDimensionality, members);
  }

  public static OlapTuple instance(@Nullable IOlapEvaluationExceptionContext context, @Nullable OlapTupleDimensionalityCache cache, @Nullable OlapTupleDimensionality dimensionality, List<OlapMember> members) {
    return instance(context, cache, dimensionality, members.toArray(new OlapMember[0]));
  }

  /**
   * The tuple made of the members of the tuples (crossjoin of single tuples).
   */
  public static OlapTuple instance(@Nullable IOlapEvaluationExceptionContext context, @Nullable OlapTupleDimensionalityCache cache, @Nullable OlapTupleDimensionality dimensionality, OlapTuple[] tuples) {
    // Sizes are summed first so the array is allocated once. Example: tuples of 2 and 3 members
    // give 5 slots, with the second tuple copied at position 2.
    int count = 0;
    for (OlapTuple tuple : tuples) {
      count += tuple.getMemberCount();
    }
    OlapMember[] members = new OlapMember[count];
    int pos = 0;
    for (OlapTuple tuple : tuples) {
      tuple.addMembersInArray(members, pos);
      pos += tuple.getMemberCount();
    }
    return instance(context, cache, dimensionality, members);
  }

  /**
   * The tuple extended with the members (e.g. default members of other hierarchies).
   */
  public static OlapTuple instance(@Nullable IOlapEvaluationExceptionContext context, @Nullable OlapTupleDimensionalityCache cache, @Nullable OlapTupleDimensionality dimensionality, OlapTuple tuple, List<OlapMember> members) {
    // The tuple's members come first, then the listed ones in list order. The result goes through
    // the hierarchy check.
    OlapMember[] all = new OlapMember[tuple.getMemberCount() + members.size()];
    tuple.addMembersInArray(all, 0);
    for (int i = 0; i < members.size(); i++) {
      all[tuple.getMemberCount() + i] = members.get(i);
    }
    return instance(context, cache, dimensionality, all);
  }

  private static String toString(OlapMember[] members) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < members.length; i++) {
      sb.append(i == 0 ? "" : ", ").append(members[i]);
    }
    return sb.append(')').toString();
  }
}
