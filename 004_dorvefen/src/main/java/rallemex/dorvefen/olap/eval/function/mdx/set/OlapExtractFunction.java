/*
 * Implements a tuple transform that reduces each tuple to a given set of hierarchies;
 * OlapBaseTupleTransformFunction drives the iteration and supplies the hierarchies, filter and
 * dimensionality cache. ExtractTuple maps every tuple through tuple.extract and always reports
 * hierarchiesD as the output dimensionality.
 */
package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.IOlapIteratorTransform;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapExtractFunction extends OlapBaseTupleTransformFunction {
	public static final String NAME = "Extract";

	public OlapExtractFunction() {
		super(NAME);
	}

	@Override
	protected MyTransform createTupleTransform(Set<OlapHierarchy> hierarchies, IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, @Nullable OlapTupleFilter tupleFilter) {
		return new ExtractTuple(errContext, cache, hierarchies, tupleFilter);
	}

	private class ExtractTuple extends MyTransform {
		public ExtractTuple(IOlapEvaluationExceptionContext errContext, OlapTupleDimensionalityCache cache, Set<OlapHierarchy> hierarchies, @Nullable OlapTupleFilter tupleFilter) {
			super(errContext, cache, hierarchies, tupleFilter);
		}

		@Override
		public long fastEstimatedSize(long originalCollectionSize) {
			return originalCollectionSize;
		}

		@Override
		public OlapTupleDimensionality getTupleDimensionality(@Nullable OlapTupleDimensionality dimensionality) {
			return hierarchiesD;
		}

		@Override
		protected OlapTuple transformTuple(OlapTuple tuple) {
			return tuple.extract(errContext, cache, tupleFilter, hierarchies);
		}

		@Override
		public IOlapIteratorTransform<OlapTuple, OlapTuple> newInstance() {
			return new ExtractTuple(errContext, cache, hierarchies, tupleFilter);
		}
	}
}
