/*
 * Open-addressing hash table of non-negative ints in which each stored int also stands for its
 * key. Subclasses supply hashOnKey and equals to relate a key object to a stored int, so the table
 * holds only ints. put locates a slot with find and writes value + 1 through insert, which calls
 * rehash once size reaches maxFill. get probes the same linear sequence and returns the stored
 * value minus one. There are n slots plus one extra at index n for the null key, and n is a power
 * of two, so hash & mask picks a slot.
 */
package rallemex.common.collection;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdIntConsumer;

public abstract class CdObject2IntHollowMap<T> {

  protected static final int defRetValue = -1;

  // values are stored shifted by one so that 0 marks an empty slot
  protected transient int[] key;

  protected transient int    mask;

  protected transient boolean containsNullKey;

  protected final transient int   minN;
  static final           int     DEFAULT_INITIAL_SIZE   = 16;
  static final           float   DEFAULT_LOAD_FACTOR    = 0.75F;
  static final           float   FAST_LOAD_FACTOR       = 0.5F;
  static final           float   VERY_FAST_LOAD_FACTOR  = 0.25F;
  protected final        float   f;
  protected transient    int     n;
  /**
   * Size limit before growth: ceil(n * f) capped at n - 1, so at least one slot stays empty and
   * every probe loop ends.
   */
  protected transient    int     maxFill;
  protected              int     size;
  private static final   int     INT_PHI                = -1640531527;
  private static long            SHALLOW_SIZE_OF        = -1;

  public CdObject2IntHollowMap(final int expected, final float f) {
    // Accepts only load factors in (0, 1]; e.g. expected 16 at f 0.75 gives n 32, mask 31, maxFill
    // 24 and a 33-slot array.
    if (!(f <= 0.0F) && !(f > 1.0F)) {
      if (expected < 0) {
        throw new IllegalArgumentException("The expected number of elements must be nonnegative");
      } else {
        this.f = f;
        this.minN = this.n = arraySize(expected, f);
        this.mask = this.n - 1;
        this.maxFill = maxFill(this.n, f);
        this.key = new int[this.n + 1];
      }
    } else {
      throw new IllegalArgumentException("Load factor must be greater than 0 and smaller than or equal to 1");
    }
  }

  public CdObject2IntHollowMap() {
    this(DEFAULT_INITIAL_SIZE, DEFAULT_LOAD_FACTOR);
  }

  public CdObject2IntHollowMap(final float f) {
    this(DEFAULT_INITIAL_SIZE, f);
  }

  public int get(final T k) {

    if (this.size == 0) {
      return defRetValue;
    }
    if (k == null) {
      // The null key lives in the extra slot key[n] and is flagged by containsNullKey.
      return this.containsNullKey ? this.key[n] - 1 : defRetValue;
    }
    final int[] key = this.key;
    int curr;
    int pos;

    if ((curr = key[pos = hashOnKey(k) & mask]) == 0) {
      return defRetValue;
    }
    if (_equals(k, curr)) {
      return key[pos] - 1;
    }

    // Linear probing: steps to the next slot, wrapping via mask, until an empty slot ends the
    // search or equals matches.
    while (true) {
      if ((curr = key[pos = pos + 1 & mask]) == 0) {
        return defRetValue;
      }
      if (_equals(k, curr)) {
        return key[pos] - 1;
      }
    }
  }

  public int put(final T k, final int v) {
    // Negative values are rejected because v + 1 must stay positive to differ from the empty
    // marker 0.
    if (v < 0) {
      throw new IllegalArgumentException(Integer.toString(v));
    }
    final int pos = find(k);
    if (pos < 0) {
      insert(-pos - 1, v + 1);
      return defRetValue;
    }
    // Returns the stored value of an existing entry, as get does, without overwriting it.
    return this.key[pos] - 1;
  }

  public int size() {
    return size;
  }

  private int _hashOnKey(final int idx) {
    return hashOnKey(idx - 1);
  }

  protected abstract int hashOnKey(final int idx);

  protected abstract int hashOnKey(final T k);

  private boolean _equals(final T first, final int secondIdx) {
    return equals(first, secondIdx - 1);
  }

  protected abstract boolean equals(final T k, final int idx);

  private int find(final T k) {
    if (k == null) {
      // Returns the slot index when found, or -(slot + 1) for the empty slot where k belongs,
      // which put decodes with -pos - 1.
      return containsNullKey ? n : -(n + 1);
    }
    final int[] key = this.key;
    int curr;
    int pos;

    if ((curr = key[pos = hashOnKey(k) & mask]) == 0) {
      return -(pos + 1);
    }
    if (_equals(k, curr)) {
      return pos;
    }

    while (true) {
      if ((curr = key[pos = pos + 1 & mask]) == 0) {
        return -(pos + 1);
      }
      if (_equals(k, curr)) {
        return pos;
      }
    }
  }

  private void insert(final int pos, final int v) {
    if (pos == n) {
      this.containsNullKey = true;
    }

    this.key[pos] = v;
    // Compares size before incrementing it, then grows the table to hold size + 1 entries at the
    // same load factor.
    if (this.size++ >= this.maxFill) {
      rehash(arraySize(size + 1, this.f));
    }

  }

  private void rehash(final int newN) {
    final int[] key = this.key;
    final int mask = newN - 1;
    final int[] newKey = new int[newN + 1];
    // Walks the old table downward, moving exactly realSize() occupied slots; the null-key slot is
    // copied separately.
    int i = this.n;
    int j = this.realSize();

    int pos;
    while (j-- != 0) {
      --i;
      while (true) {
        if (key[i] != 0) {
          // Each occupied slot is rehashed through hashOnKey(int) on its stored value minus one,
          // then linear probing finds a free slot in the new table.
          if (newKey[pos = _hashOnKey(key[i]) & mask] != 0) {
            while (newKey[pos = pos + 1 & mask] != 0) {
              ;
            }
          }
          newKey[pos] = key[i];
          break;
        }
        --i;
      }
    }

    newKey[newN] = key[this.n];
    this.n = newN;
    this.mask = mask;
    this.maxFill = maxFill(this.n, this.f);
    this.key = newKey;
  }

  public void forEachKey(final CdIntConsumer consumer) {
    if (this.containsNullKey) {
      consumer.accept(0);
    }
    // Walks slots from n - 1 down to 0, so keys are visited in table order, not insertion order.
    int pos = this.n;
    while (pos-- != 0) {
      final int key = this.key[pos];
      if (key != 0) {
        consumer.accept(key - 1);
      }
    }

  }

  private int realSize() {
    return this.containsNullKey ? this.size - 1 : this.size;
  }

  protected int secondHash(final int hashcCode) {
    return mix(hashcCode);
  }


  public boolean trim() {
    final int l = arraySize(this.size, this.f);
    // Skips rehashing when the smaller table would be no smaller or could not hold size entries.
    // An OutOfMemoryError while allocating leaves the old table in place and returns false.
    if ((l >= this.n) || (this.size > maxFill(l, this.f))) {
      return true;
    }
    try {
      this.rehash(l);
    } catch (final OutOfMemoryError cantDoIt) {
      return false;
    }

    return true;
  }

  private static long nextPowerOfTwo(long x) {
    if (x == 0L) {
      return 1L;
    }
    // Decrements, copies the highest set bit into every lower bit, then adds one: 22 becomes 21
    // (10101), then 31 (11111), then 32.
    --x;
    x |= x >> 1;
    x |= x >> 2;
    x |= x >> 4;
    x |= x >> 8;
    x |= x >> 16;
    return (x | x >> 32) + 1L;
  }

  private static int arraySize(final int expected, final float f) {
    // Rounds expected / f up to a power of two of at least 2, rejecting tables above 2^30 slots.
    final long s = Math.max(2L, nextPowerOfTwo((long) Math.ceil(expected / f)));
    if (s > 1073741824L) {
      throw new IllegalArgumentException(
          "Too large (" + expected + " expected elements with load factor " + f + ")");
    } else {
      return (int) s;
    }
  }

  private static int maxFill(final int n, final float f) {
    return Math.min((int) Math.ceil(n * f), n - 1);
  }

  public static int mix(final int x) {
    // Multiplies by INT_PHI and folds the high 16 bits into the low ones, so masking in small
    // tables still depends on the whole hash.
    final int h = x * INT_PHI;
    return h ^ (h >>> 16);
  }

  public long sizeOf() {
    // The shallow size is computed once and cached in a static field shared by all instances; the
    // key array's size is added on every call.
    long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF
        : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
    size += CdRamUsageEstimator.sizeOf(key);
    return size;
  }
}
