package rallemex.common.collection;

@FunctionalInterface
public interface CdAction<T> {

  /**
   * Applied to each item; it cannot stop the iteration.
   */
  void apply(T item);
}
