/*
 * Returns the part of a set that lies between two bounding tuples. An MDX null set gives an empty
 * set. If both bounds are null, the set is returned as is; otherwise, its iterator is wrapped by
 * the factory's range iterator using the two bounds, either of which may be null.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

public class OlapRangeFunction extends OlapNonScalarEntityFunction {

  public static final String NAME = "Range";
  /**
   * Exactly three arguments: the set, then the from tuple, then the to tuple.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3);

  public OlapRangeFunction() {
    super(NAME, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    // The raw entity is checked for MDX null before conversion, so a null set yields an empty set.
    OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "set");
    if (arg0.isMdxNull())
      return OlapSetFactory.empty();

    OlapTupleSet set = args.toSet(context, 0);
    // The true flag lets a bound come back as null. When both bounds are null, no range iterator
    // is built.
    OlapTuple from = args.toTuple(context, 1, true);
    OlapTuple to = args.toTuple(context, 2, true);

    if (from == null && to == null)
      return set;

    return OlapSetFactory.instance(OlapIteratorFactory.rangeFunction(set.getIterator(false), from, to));
  }

}
