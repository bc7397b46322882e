package rallemex.common.collection;

/**
 * Visits items; returning false stops the visit.
 */
@FunctionalInterface
public interface CdVisitor<T> {

  /**
   * True keeps the visit going; false ends it after this item.
   */
  boolean visit(T item);
}
