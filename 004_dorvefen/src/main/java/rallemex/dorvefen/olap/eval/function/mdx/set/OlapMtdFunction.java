package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.enums.OlapLevelType;

/**
 * Mtd([member]): the members of the level of the member, from the first one of its month up to the
 * member (PeriodsToDate at the month level of the default time hierarchy).
 */
public class OlapMtdFunction extends OlapBaseTimePeriodsToDateFunction {
  public static final String NAME = "Mtd";

  public OlapMtdFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected OlapLevelType getLevelType() {
    // The month is the period whose first member starts the range that ends at the member.
    return OlapLevelType.MONTH;
  }
}
