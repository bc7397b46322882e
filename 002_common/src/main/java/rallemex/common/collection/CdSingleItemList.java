package rallemex.common.collection;

import java.io.Serializable;
import java.util.AbstractList;

/**
 * An immutable list of one item.
 */
public class CdSingleItemList<T> extends AbstractList<T> implements Serializable {
  private static final long serialVersionUID = -2400497296017939016L;

  private final T item;

  /**
   * The item may be null. set, add and remove throw UnsupportedOperationException through
   * AbstractList.
   */
  public CdSingleItemList(final T item) {
    this.item = item;
  }

  public static <T> CdSingleItemList<T> asList(final T item) {
    return new CdSingleItemList<>(item);
  }

  @Override
  public T get(final int index) {
    if (index != 0) {
      throw new IndexOutOfBoundsException("index:" + index + " size:1");
    }
    return item;
  }

  @Override
  public int size() {
    return 1;
  }
}
