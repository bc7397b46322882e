package rallemex.dorvefen.olap.entity.tuple;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

/**
 * Tuple of several members (one per hierarchy), as created by OlapTupleFactory.
 */
final class OlapMembersTuple extends OlapTuple {
  private static final long serialVersionUID = 1L;

  private final OlapTupleDimensionality dimensionality;
  /**
   * The array is stored as given by the factory, without a copy. Its hierarchies are expected to
   * match the dimensionality.
   */
  private final OlapMember[] members;

  OlapMembersTuple(OlapTupleDimensionality dimensionality, OlapMember[] members) {
    this.dimensionality = dimensionality;
    this.members = members;
  }

  @Override
  public int getMemberCount() {
    return members.length;
  }

  @Override
  public OlapMember getMember(int index) {
    return members[index];
  }

  @Override
  public void addMembersInArray(OlapMember[] array, int pos) {
    // Gives the same result as the default member loop, using one bulk copy.
    System.arraycopy(members, 0, array, pos, members.length);
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return dimensionality;
  }
}
