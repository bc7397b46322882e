package rallemex.common.collection;

/**
 * An action on an item and its index; returning false stops the iteration.
 */
@FunctionalInterface
public interface CdActionEx<T> {

  /**
   * Returning true goes on with the next index and item.
   */
  boolean apply(int idx, T item);
}
