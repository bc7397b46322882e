package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;

/**
 * Base of the filters built automatically for two lists of a crossjoin.
 */
abstract class CjFastTwoAutoBaseBuilder implements CjFastTwoFilter {

  protected final OlapFastCrossjoinContext context;
  protected final CjFastListBaseIterator list1;
  protected final CjFastListBaseIterator list2;

  protected CjFastTwoAutoBaseBuilder(OlapFastCrossjoinContext context, CjFastListBaseIterator list1, CjFastListBaseIterator list2) {
    this.context = context;
    this.list1 = list1;
    this.list2 = list2;
  }

  /**
   * The kind of filter, for the logs.
   */
  protected abstract String getKind();

  @Override
  public String toString() {
    // Shows the kind followed by the index fields of both lists, such as "KIND [0,1]".
    return getKind() + " [" + list1.index + "," + list2.index + "]";
  }
}
