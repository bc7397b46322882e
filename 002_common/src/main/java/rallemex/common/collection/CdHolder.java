package rallemex.common.collection;

import org.jetbrains.annotations.Nullable;

/**
 * A mutable reference, e.g. to get a result out of a lambda.
 */
public class CdHolder<T> {

  @Nullable
  public T item;

  public CdHolder() {
  }

  public CdHolder(@Nullable final T item) {
    this.item = item;
  }
}
