package rallemex.dorvefen.olap.entity.tuple;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;

/**
 * A tuple that could not be resolved (e.g. a member missing from the cube); it has no member.
 */
public class OlapInvalidTuple extends OlapTuple {
  private static final long serialVersionUID = 1L;

  public static final OlapInvalidTuple INSTANCE = new OlapInvalidTuple();

  private OlapInvalidTuple() {
  }

  @Override
  public int getMemberCount() {
    return 0;
  }

  @Override
  public OlapMember getMember(int index) {
    throw new IndexOutOfBoundsException("invalid tuple");
  }

  @Override
  public boolean isInvalid() {
    return true;
  }

  /**
   * Overridden because the inherited loop over zero members would give true. isKO is true through
   * isInvalid.
   */
  @Override
  public boolean isAll() {
    return false;
  }

  @Override
  public OlapTupleDimensionality getTupleDimensionality() {
    // The blank and filtered-out tuples share this empty dimensionality, so only isInvalid
    // identifies this tuple.
    return OlapTupleDimensionalityFactory.createForNullEntity();
  }

  @Override
  public String toString() {
    return "(invalid)";
  }
}
