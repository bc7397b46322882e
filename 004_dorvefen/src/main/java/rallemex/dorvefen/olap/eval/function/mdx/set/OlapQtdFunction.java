package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.enums.OlapLevelType;

/**
 * Qtd([member]): the members of the level of the member, from the first one of its quarter up to the
 * member (PeriodsToDate at the quarter level of the default time hierarchy).
 */
public class OlapQtdFunction extends OlapBaseTimePeriodsToDateFunction {
  public static final String NAME = "Qtd";

  public OlapQtdFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected OlapLevelType getLevelType() {
    // The quarter is the period whose first member starts the range that ends at the member.
    return OlapLevelType.QUARTER;
  }
}
