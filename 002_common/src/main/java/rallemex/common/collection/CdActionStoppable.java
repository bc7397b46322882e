package rallemex.common.collection;

/**
 * An action returning false to stop the iteration.
 */
@FunctionalInterface
public interface CdActionStoppable<T> {

  /**
   * Returning true goes on with the next item.
   */
  boolean apply(T item);
}
