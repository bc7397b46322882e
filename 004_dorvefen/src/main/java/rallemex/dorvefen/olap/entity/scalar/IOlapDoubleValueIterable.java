package rallemex.dorvefen.olap.entity.scalar;

/**
 * A read-only sequence of double values (e.g. a slice of a facts column).
 */
public interface IOlapDoubleValueIterable {
  int size();

  /**
   * pos goes from 0 to size() - 1.
   */
  double value(int pos);
}
