package rallemex.common.collection;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that may hold only the first items of a larger result (isTruncated()).
 */
public class CdTruncatedList<T> extends ArrayList<T> {
  private static final long serialVersionUID = 6935286590937367497L;

  /**
   * Only a flag: nothing here checks it against the size or content of the list.
   */
  private boolean truncated;

  public CdTruncatedList() {
  }

  /**
   * Copies the items into this list; the flag tells whether the larger result had more.
   */
  public CdTruncatedList(final Collection<? extends T> items, final boolean truncated) {
    super(items);
    this.truncated = truncated;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setTruncated(final boolean truncated) {
    this.truncated = truncated;
  }
}
