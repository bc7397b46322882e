package rallemex.common.collection;

import java.io.Serializable;
import java.util.Objects;

public class CdPair<FST, SND> implements Serializable {
  private static final long serialVersionUID = -3893367254413232137L;

  /**
   * Mutable public fields: changing them changes the hash code while the pair sits in a hash set.
   */
  public FST fst;
  public SND snd;

  public CdPair(final FST fst, final SND snd) {
    this.fst = fst;
    this.snd = snd;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Same class required, so a subclass instance never equals a plain CdPair.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final CdPair<?, ?> that = (CdPair<?, ?>) o;
    return Objects.equals(fst, that.fst) && Objects.equals(snd, that.snd);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fst, snd);
  }

  @Override
  public String toString() {
    return "(" + fst + ", " + snd + ")";
  }
}
