package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.enums.OlapLevelType;

/**
 * Ytd([member]): the members of the level of the member, from the first one of its year up to the
 * member (PeriodsToDate at the year level of the default time hierarchy).
 */
public class OlapYtdFunction extends OlapBaseTimePeriodsToDateFunction {
  public static final String NAME = "Ytd";

  public OlapYtdFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected OlapLevelType getLevelType() {
    return OlapLevelType.YEAR;
  }
}
