/*
 * Builds a pair filter for two crossjoin iterators whose dimensionalities overlap. The filter
 * decides for each pair of tuples whether they can exist together, through an exist calculator
 * made from one sample tuple of each list. The static create methods return null when the
 * dimensionalities share nothing, and otherwise a new builder, which itself serves as the filter.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.util.IOlapExistCalculator;
import rallemex.dorvefen.olap.util.OlapExistCalculator;

import org.jetbrains.annotations.Nullable;

class CjFastTwoAutoExistBuilder extends CjFastTwoAutoBaseBuilder {

  /**
   * Made once from sample tuples of both lists, then applied to every pair isNoEmpty is asked
   * about.
   */
  private final IOlapExistCalculator calc;

  public CjFastTwoAutoExistBuilder(OlapFastCrossjoinContext context,
                                   CjFastListBaseIterator list1,
                                   CjFastListBaseIterator list2,
                                   OlapTuple tuple1,
                                   OlapTuple tuple2) {
    super(context, list1, list2);
    this.calc = OlapExistCalculator.create(tuple1, tuple2);
  }

  @Nullable
  static CjFastTwoFilter createBitmapBased(OlapFastCrossjoinContext context,
                                           CjFastListBaseIterator list1,
                                           CjFastListBaseIterator list2,
                                           boolean createBitmaps) {
    return create(context, list1, list2, createBitmaps);
  }

  @Nullable
  static CjFastTwoFilter create(OlapFastCrossjoinContext context,
                                CjFastListBaseIterator list1,
                                CjFastListBaseIterator list2) {
    return create(context, list1, list2, false);
  }

  @Nullable
  private static CjFastTwoFilter create(OlapFastCrossjoinContext context,
                                        CjFastListBaseIterator list1,
                                        CjFastListBaseIterator list2,
                                        boolean forceBitmapBased) {
    // Without shared dimensionality there is nothing for auto-exist to filter, so no filter is
    // made.
    if (!list1.getDimensionality().intersects(list2.getDimensionality()))
      return null;

    OlapTuple tuple1 = list1.getOneTuple();
    OlapTuple tuple2 = list2.getOneTuple();
    // The flag also becomes true unless the lists are the iterators at positions 0 and 1.
    forceBitmapBased |= list1.index != 0 || list2.index != 1;
    CjFastTwoAutoExistBuilder builder = new CjFastTwoAutoExistBuilder(context, list1, list2, tuple1, tuple2);
    return builder.init(forceBitmapBased);
  }

  @Override
  protected String getKind() {
    return "auto-exist";
  }

  @Nullable
  private CjFastTwoFilter init(boolean forceBitmapBased) {
    return this;
  }

  /**
   * The positions are not used; only the two tuples decide.
   */
  @Override
  public boolean isNoEmpty(OlapTuple tuple1, OlapTuple tuple2, int index1, int index2) {
    return calc.exists(tuple1, tuple2);
  }
}
