/*
 * Iterator contract used by set evaluation. Besides reset and next, it offers fresh copies through
 * newInstance, slow size and index access, size estimates, and flags for crossjoins, member
 * iteration and calculated members. Crossjoin decoration and the fast crossjoin for NON EMPTY
 * default to null when an iterator does not support them.
 */
package rallemex.dorvefen.collection;

import rallemex.dorvefen.collection.olapiterator.OlapBaseIterator;
import rallemex.dorvefen.collection.olapiterator.OlapIteratorFactory;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public interface OlapIterator<T> extends IOlapIterator<T> {

	@Override
	void reset();

	@Override
	@Nullable
	T next();

	OlapIterator<T> newInstance();

	boolean _isEmpty();

	int _sizeSlow();

	@Nullable
	T _getSlow(int index);

	boolean isMemberIterator();

	boolean isMembersCrossjoin();

	@Nullable
	default OlapBaseIterator<T> decorateMemberCrossjoin(Function<OlapIterator<OlapMember>, OlapIterator<OlapMember>> decorator) { return null; }

	boolean isCacheUseless();

	@Nullable
	OlapTupleDimensionality getTupleDimensionality();

	long fastEstimatedSize();

	boolean mightHaveCalcMember();

	@Nullable
	List<OlapMember> tryExtractMeasures(OlapHierarchy hierarchy);

	/**
	 * Shortcut for a crossjoin done for NON EMPTY processing; null when not supported.
	 */
	@Nullable
	default OlapIterator<T> fastCrossjoinForNonEmptyProcessing(OlapFastCrossjoinContext crossjoinContext) { return null; }

	boolean isCrossjoin();

	/**
	 * Works on a copy from newInstance rather than on this iterator.
	 */
	default OlapIterator<T> head(int count) {
		return OlapIteratorFactory.head(newInstance(), count);
	}

	/**
	 * Fallback that resets the given iterator, drains it into one list and returns that list as a
	 * single group. This moves the iterator to its end.
	 */
	static <T> List<List<T>> asCrossjoinMaterializedTuples(OlapIterator<T> iterator) {
		final List<T> tuples = new ArrayList<>(); {
			iterator.reset();
			T tuple;
			while ((tuple = iterator.next()) != null) {
				tuples.add(tuple);
			}
		}
		return Collections.singletonList(tuples);
	}

	/**
	 * Each inner list is one materialized group of elements.
	 */
	List<List<T>> asCrossjoinMaterializedTuples();

}
