package rallemex.dorvefen.collection.olapiterator;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Walks every combination of one element per axis; next() gives the elements of the
 * combination, and Si() their positions in their axis.
 */
public interface IOlapCombinationIterator<T> {

  int axisCount();

  /**
   * The elements of the axis.
   */
  List<T> extractAxis(int axis);

  /**
   * True when there are several axes to combine.
   */
  boolean isCombination();

  void reset();

  @Nullable
  T[] next();

  @Nullable
  int[] Si();
}
