package rallemex.dorvefen.olap.entity.tuple;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

/**
 * Stands for a tuple whose member(s) have been filtered out (e.g. by the security or a
 * sub-select); it has no member.
 */
public class OlapFilteredOutTuple extends OlapTuple {
  private static final long serialVersionUID = 1L;

  public static final OlapFilteredOutTuple INSTANCE = new OlapFilteredOutTuple();

  private OlapFilteredOutTuple() {
  }

  @Override
  public int getMemberCount() {
    return 0;
  }

  @Override
  public OlapMember getMember(int index) {
    throw new IndexOutOfBoundsException("filtered-out tuple");
  }

  @Override
  public boolean isFilteredOut() {
    return true;
  }

  /**
   * Overridden because the inherited loop finds no member and would answer true. isKO is true
   * through isFilteredOut.
   */
  @Override
  public boolean isAll() {
    return false;
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    // This is the same empty dimensionality as the blank tuple, so comparing dimensionalities
    // cannot tell the two apart. Check isFilteredOut instead.
    return OlapTupleDimensionalityFactory.createForNullEntity();
  }

  @Override
  public String toString() {
    return "(filtered-out)";
  }
}
