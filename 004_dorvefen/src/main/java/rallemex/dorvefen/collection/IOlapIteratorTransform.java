package rallemex.dorvefen.collection;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * Maps the elements of an iterator: null skips the element, stop() ends the iteration.
 */
public interface IOlapIteratorTransform<T, V> {

	boolean isTransformingDimensionality();

	/**
	 * The dimensionality of the transformed elements from the one of the source elements (not
	 * known, by default, when the transform changes it).
	 */
	@Nullable
	default OlapTupleDimensionality getTupleDimensionality(@Nullable OlapTupleDimensionality original) {
		// When the dimensionality is kept, the original is passed through unchanged, null
		// included.
		return isTransformingDimensionality() ? null : original;
	}

	/**
	 * Estimate of the output size, given the input size.
	 */
	long fastEstimatedSize(long originalCollectionSize);

	void reset();

	/**
	 * A null result skips the element without ending the iteration.
	 */
	@Nullable
	V transform(T element);

	/**
	 * Checked before the element is transformed: true ends the iteration there.
	 */
	boolean stop(T element);

	IOlapIteratorTransform<T, V> newInstance();
}
