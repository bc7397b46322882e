/*
 * Base for functions that take a set followed by one or more hierarchies and map each tuple of the
 * set onto those hierarchies, dropping duplicate results. evalForCluster gathers the hierarchies,
 * the error context, the dimensionality cache and the tuple filter, asks the subclass for a
 * MyTransform, and wraps the set's iterator in that transform and then in a distinct filter.
 * MyTransform computes the bitset dimensionality of the target hierarchies once. It turns a null
 * result from transformTuple into an error that lists the hierarchies involved.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.common.collection.CdCollections;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.collection.OlapIteratorTransform;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseTupleTransformFunction extends OlapNonScalarEntityFunction {

  /**
   * Argument 0 is the set and arguments 1 and up are hierarchies, with no upper bound on their
   * number.
   */
  public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2, Integer.MAX_VALUE) {
    @Override
    public OlapFunctionArgumentType getType(int pos) {
      switch (pos) {
        default:
          return super.getType(pos);
      }
    }
  };

  public OlapBaseTupleTransformFunction(String name) {
    super(name, ARGS);
  }

  @Override
  public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
    OlapTupleSet<? extends OlapTuple> tuples = args.toSet(context, 0);
    // A HashSet makes a repeated hierarchy argument count once, and it keeps no argument order.
    Set<OlapHierarchy> hierarchies = new HashSet<OlapHierarchy>(args.size());
    for (int ii = 1; ii < args.size(); ii++) {
      OlapHierarchy hierarchy = args.toHierarchyX(context, ii, false);
      hierarchies.add(hierarchy);
    }

    // The error context is captured now because the transform runs when the returned set's
    // iterator is consumed, not during this call.
    IOlapEvaluationExceptionContext errContext = args.getErrorContext(context).snapshotForError();
    OlapTupleDimensionalityCache cache = args.getTupleDimensionalityCache(context);
    OlapTupleFilter tupleFilter = args.getTupleFilter(context);
    MyTransform transform = createTupleTransform(hierarchies, errContext, cache, tupleFilter);

    OlapIterator<? extends OlapTuple> iterator = tuples.getIterator(false);
    OlapIterator<OlapTuple> extract = OlapIteratorFactory.transform(iterator, transform);
    // Distinct is needed because different input tuples can map to the same result, for example
    // (2020, A) and (2020, B) both projected onto the year hierarchy give (2020).
    return OlapSetFactory.instance(OlapIteratorFactory.distinct(extract));
  }

  protected abstract MyTransform createTupleTransform(Set<OlapHierarchy> hierarchies, IOlapEvaluationExceptionContext errContext,
      OlapTupleDimensionalityCache cache,
      @Nullable OlapTupleFilter tupleFilter);

  protected abstract class MyTransform extends OlapIteratorTransform<OlapTuple, OlapTuple> {

    protected final IOlapEvaluationExceptionContext errContext;
    protected final OlapTupleDimensionalityCache cache;
    protected final Set<OlapHierarchy> hierarchies;
    /**
     * This is the dimensionality made of the target hierarchies, with one bit per hierarchy's
     * dimensionality index.
     */
    protected final OlapTupleDimensionality hierarchiesD;
    @Nullable
    protected final OlapTupleFilter tupleFilter;

    public MyTransform(IOlapEvaluationExceptionContext errContext,
        OlapTupleDimensionalityCache cache,
        Set<OlapHierarchy> hierarchies,
        @Nullable OlapTupleFilter tupleFilter) {
      this.errContext = errContext;
      this.cache = cache;
      this.hierarchies = hierarchies;
      this.tupleFilter = tupleFilter;

      OlapBitSet set = new OlapBitSet();
      for (OlapHierarchy hierarchy : hierarchies) set.set(hierarchy.getTupleDimensionalityIndex());

      this.hierarchiesD = new OlapTupleDimensionality(set);
    }

    @Override
    public boolean isTransformingDimensionality() {
      return true;
    }

    @Override
    public OlapTuple transform(OlapTuple tuple) {
      OlapTuple ret = transformTuple(tuple);
      if (ret != null) {
        // A KO result is passed on as null, and only a null from transformTuple is treated as an
        // error.
        return ret.isKO() ? null : ret;
      }

      return onError(tuple);
    }

    protected abstract OlapTuple transformTuple(OlapTuple tuple);

    protected OlapTuple onError(OlapTuple tuple) {
      List<OlapHierarchy> set = new ArrayList<OlapHierarchy>();
      // The complement of the tuple's hierarchies against the requested ones is collected into a
      // list, and Arrays.toString renders it for the error message.
      CdCollections.complement(tuple.getTupleHierarchies(), hierarchies, set);
      String missing = Arrays.toString(set.toArray());
      // The error handler's result is cast to a tuple so it can stand in as the transform's
      // output.
      return (OlapTuple) onFunctionError(errContext, OlapErrorCode.EXTRACT_MISSING_HIERARCHY, missing);
    }

  }
}
