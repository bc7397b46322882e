package rallemex.dorvefen.olap.entity.tuple;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

/**
 * The tuple without member: evaluated, it gives the value at the current coordinates.
 */
public class OlapBlankTuple extends OlapTuple {
  private static final long serialVersionUID = 1L;

  /**
   * Shared single instance. With no member, getMember always throws, and the inherited isAll and
   * isFilteredOut return true and false.
   */
  public static final OlapBlankTuple INSTANCE = new OlapBlankTuple();

  private OlapBlankTuple() {
  }

  @Override
  public int getMemberCount() {
    return 0;
  }

  @Override
  public OlapMember getMember(int index) {
    throw new IndexOutOfBoundsException("blank tuple");
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    return OlapTupleDimensionalityFactory.createForBlankTuple();
  }

  @Override
  public String toString() {
    return "()";
  }
}
