package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.enums.OlapLevelType;

/**
 * Wtd([member]): the members of the level of the member, from the first one of its week up to the
 * member (PeriodsToDate at the week level of the default time hierarchy).
 */
public class OlapWtdFunction extends OlapBaseTimePeriodsToDateFunction {
  public static final String NAME = "Wtd";

  public OlapWtdFunction() {
    super(NAME, ARGS);
  }

  @Override
  protected OlapLevelType getLevelType() {
    return OlapLevelType.WEEK;
  }
}
