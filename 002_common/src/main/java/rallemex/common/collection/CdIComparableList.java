package rallemex.common.collection;

import java.util.List;
import java.util.function.Consumer;

/**
 * A list of comparable values that is itself a value (e.g. an array column value).
 */
public interface CdIComparableList<T extends Comparable> extends List<T>, Comparable {

  /**
   * CdComparableArray answers with itself.
   */
  CdComparableArray toComparableArray();

  /**
   * Visits the leaf values, the nested lists being walked through.
   */
  void forEachNested(Consumer<? super T> consumer);

  /**
   * Typed overload of List.contains.
   */
  boolean contains(T t);

  @Override
  T get(int index);
}
