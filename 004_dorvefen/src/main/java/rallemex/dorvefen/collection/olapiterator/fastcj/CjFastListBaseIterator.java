/*
 * Base for the list iterators that are chained through next, one per crossjoin list. Each holds
 * its tuple list, filtered by an optional bitmap. Before the chain advances, reduceNextIterators
 * applies this iterator's two-list reducers. It then collects each following iterator's reducing
 * bitmap, narrows the collection through the context unless reduction is done, and stores the
 * results back while resetting those iterators. Single-list reducers are chained per iterator and
 * can be wrapped in a per-index cache. The parallel cache variant evaluates whole buckets at a
 * time.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.common.collection.CdPair;
import rallemex.common.collection.CdSortedList;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapIterator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;

abstract class CjFastListBaseIterator  {
  protected final OlapFastCrossjoinContext context;
  private final int numberOfMembers;
  protected OlapDimensionality dimensionality;
  @Nullable
  protected CjFastListIterator next;
  protected int currenTuplePos;
  protected OlapTupleDimensionality partialDimensionality;
  protected boolean reducingDone;
  @Nullable
  protected SingleReducer singleOnTheFlyReducer;
  int index;
  List<OlapTuple> tupleList;
  /**
   * Reducers are kept in ascending order of their target list's size, and applyReducers stops at
   * the first one that fails.
   */
  private final CdSortedList<CjFastTwoReducer> reducers = new CdSortedList<>((left, right) -> Integer.compare(left.to.getTuplesCount(), right.to.getTuplesCount()));
  private boolean initialBitMapWasNull; // true if bitmap was null for this iterator
  private long statsCountEmpty;
  private long statsCountEmptyFunctionCall;
  private MutableObject<OlapLevel> mutableLevel = null;
  boolean isBaseAttributeIter;

  CjFastListBaseIterator(OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, @Nullable OlapBitmap bitmap, int index) {
    super();
    this.context = context;
    // The filtered list must be non-empty, because the member count on the following line comes
    // from its first tuple.
    tupleList = reduceList(currentTupleList, bitmap);
    this.index = index;
    this.numberOfMembers = tupleList.get(0).getMemberCount();
    initialBitMapWasNull = bitmap == null;
  }

  /**
   * The copy shares tupleList, the position and the on-the-fly reducer, but it starts with no
   * reducers, no next link, no statistics and no cached level; cloneReducers rebuilds the
   * reducers.
   */
  CjFastListBaseIterator(CjFastListBaseIterator other) {
    this.context = other.context;
    this.index = other.index;
    this.tupleList = other.tupleList;
    this.numberOfMembers = other.numberOfMembers;
    this.currenTuplePos = other.currenTuplePos;
    this.partialDimensionality = other.partialDimensionality;
    this.dimensionality = other.dimensionality;
    this.singleOnTheFlyReducer = other.singleOnTheFlyReducer;
    this.initialBitMapWasNull = other.initialBitMapWasNull;
    this.isBaseAttributeIter = other.isBaseAttributeIter;
  }

  protected void resetTupleList(List<OlapTuple> tupleList) {
    this.tupleList = tupleList;
  }

  void setInitialBitmap() {
    initialBitMapWasNull = false;
  }

  final void resetInitialBitmap(OlapBitmap bitmap) {
    // Bitmap positions index into the current list, which may already have been filtered.
    resetTupleList(reduceList(tupleList, bitmap));
  }

  static CjFastListBaseIterator create(OlapFastCrossjoinContext context, List<OlapTuple> currentTupleList, @Nullable OlapBitmap bitmap, int index) {
    if (index == 0)
      return new CjFastListFirstIterator(context, currentTupleList, bitmap, index);
    else
      return new CjFastListIterator(context, currentTupleList, bitmap, index);
  }

  private static List<OlapTuple> reduceList(List<OlapTuple> tupleList, @Nullable OlapBitmap filter) {
    // A bitmap that selects as many tuples as the list holds is treated as keeping the whole list,
    // and the original list is returned unchanged.
    if (filter == null || filter.cardinality() == tupleList.size()) return tupleList;
    List<OlapTuple> tuples = new ArrayList<>((int) filter.cardinality());
    OlapBitmapIterator bitmapIter = filter.getIterator();
    int i;
    // For a five-tuple list and bits {1,3}, the result is [t1, t3]; the iterator signals its end
    // with -1.
    while ((i = bitmapIter.next()) != -1) {
      tuples.add(tupleList.get(i));
    }
    return tuples;
  }

  final void setNext(@Nullable CjFastListIterator next) {
    this.next = next;
  }

  final void setPartialDimensionality(OlapTupleDimensionality partialDimensionality) {
    this.partialDimensionality = partialDimensionality;
  }

  public abstract void reset(boolean done);

  public abstract boolean next(OlapMember[] members, OlapMember[] reducingMembers);

  final boolean reduceNextIterators(OlapTuple currentTuple, int currentTupleIndex, OlapTuple reducingMembers) {
    int reducingIndex = index + 1;
    /*
     * Applies this iterator's reducers, then removes non-matching elements
     * from the next iterators (next elements is a list of iterator).
     */
    if (!reducers.isEmpty() && !applyReducers(currentTuple, currentTupleIndex)) return false;
    // Without the non-empty requirement, no bitmaps are computed and only the directly following
    // iterator is reset.
    if (!context.hasNonEmpty()) {
      next.reset(false);
      return true;
    }

    // first reduce current list of next iterators
    List<OlapBitmap> reducedList = new ArrayList<>();
    CjFastListIterator next = this.next;
    while (next != null) {
      // Slot reducingIndex is read when one of this iterator's reducers matches next, because
      // equals matches a reducer whose to is that iterator; otherwise slot index is read. For
      // index 2, that is slot 3 or slot 2.
      int index = reducingIndex - (reducers.containsSlow(next) ? 0 : 1);
      OlapBitmap bitmap = next.reducingBitmaps.get(index);
      statsCountEmpty += bitmap.cardinality();
      reducedList.add(bitmap);
      next = next.next;
    }
    final List<OlapBitmap> newReducingBitmap;
    final int fasscrossjoin_done;
    // The context reduce call is skipped when reduction is already done or this list has a single
    // tuple.
    if (reducingDone || tupleList.size() == 1) {
      // Dont call reducing function
      newReducingBitmap = reducedList;
      fasscrossjoin_done = 0;
    } else {
      CdPair<List<OlapBitmap>, Integer> reducing = context.fastcrossjoin_reduce(reducingIndex, reducedList, reducingMembers);
      newReducingBitmap = reducing.fst;
      fasscrossjoin_done = reducing.snd;
      statsCountEmptyFunctionCall++;
    }

    if (newReducingBitmap.isEmpty()) return false;

    // Now append reduced bitmaps to this and update next iterators
    next = this.next;
    for (int i = 0; i < newReducingBitmap.size(); i++) {
      OlapBitmap olapBitmap = newReducingBitmap.get(i);
      // Any empty bitmap means no combination can follow the current tuple.
      if (olapBitmap.isEmpty()) return false;
      next.reducingBitmaps.set(reducingIndex, olapBitmap);
      // The first snd iterators are reset with true; with snd 2, the first two get true and the
      // rest get false.
      next.reset(fasscrossjoin_done > i);
      next = next.next;
    }

    return true;
  }

  private boolean applyReducers(OlapTuple currentTuple, int currentTupleIndex) {
    for (int i = 0; i < reducers.size(); i++) {
      if (!reducers.get(i).onNewCurrentTuple(currentTuple, currentTupleIndex)) return false;
    }
    return true;
  }

  final int index() {
    return index;
  }

  final int getTupleNumberOfMembers() {
    return numberOfMembers;
  }

  final void setCurrenTuplePos(int currenTuplePos) {
    this.currenTuplePos = currenTuplePos;
  }

  final OlapTupleDimensionality getTupleDimensionality() {
    return tupleList.get(0).getTupleDimensionality();
  }

  OlapDimensionality getDimensionality() {
    return dimensionality;
  }

  final void setDimensionality(OlapDimensionality iterDimensionality) {
    this.dimensionality = iterDimensionality;
  }

  void addReducer(CjFastTwoReducer reducer) {
    if (reducer.from != this) throw new CdShouldNotBeHereProgrammingException();
    reducers.add(reducer);
  }

  final OlapTuple getOneTuple() {
    return tupleList.get(0);
  }

  final long getStatsCountEmpty() {
    return statsCountEmpty;
  }

  final long getStatsCountEmptyFunctionCall() {
    return statsCountEmptyFunctionCall;
  }

  int getTuplesCount() {
    return tupleList.size();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) return false;
    if (o instanceof CjFastTwoReducer that) {
      return this == that.to;
    } else {
      throw new CdShouldNotBeHereProgrammingException();
    }
  }

  boolean isNotFiltering(OlapBitmap nextBitmap) {
    // True when the bitmap selects exactly as many positions as the list holds.
    return this.tupleList.size() == nextBitmap.cardinality();
  }

  public abstract CjFastListBaseIterator newCopy();

  public void setIterateOnly(int iterateOnly) {
    // The base version rejects the call.
    throw new CdShouldNotBeHereProgrammingException();
  }

  void cloneReducers(CjFastListBaseIterator oldIter, List<CjFastListBaseIterator> newIterators) {
    // Each reducer is cloned against the new iterator list, so the clones refer to the new
    // iterators.
    oldIter.reducers.forEach(reducer -> this.reducers.add(reducer.newClone(newIterators)));
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public abstract CjFastListBaseIterator toFirstIterator();

  void addOnTheFlyReducer(SingleReducer red) {
    // The newest reducer is tested first, and && skips the older chain once it fails.
    singleOnTheFlyReducer = red.join(singleOnTheFlyReducer);
  }

  void addCacheForOnTheFlyReducer(boolean isParallel) {
    if (singleOnTheFlyReducer != null) {
      // Wrapping happens only when a reducer exists; parallel runs get the bucket cache, and
      // others get the per-index cache.
      singleOnTheFlyReducer = isParallel ? new MtCacheReducer(tupleList, singleOnTheFlyReducer) : new CacheReducer(singleOnTheFlyReducer);
    }
  }

  public boolean isInitialBitMapWasNull() {
    return initialBitMapWasNull;
  }

  @FunctionalInterface
  interface SingleReducer {
    boolean exists(OlapTuple tuple1, int index1);

    default SingleReducer join(SingleReducer chained) {
      // With nothing to chain, the reducer is returned unchanged.
      if (chained == null) return this;
      return (tuple1, index1) -> exists(tuple1, index1) && chained.exists(tuple1, index1);
    }
  }


  /**
   * Records which indexes have been tested in evaluated and which passed in bitset, so each index
   * calls the wrapped reducer at most once.
   */
  static class CacheReducer implements SingleReducer {
    final OlapBitmap bitset = OlapBitmapFactory.createBitmap();
    final OlapBitmap evaluated = OlapBitmapFactory.createBitmap();
    final SingleReducer other;

    public CacheReducer(SingleReducer red) {
      this.other = red;
    }

    @Override
    public boolean exists(OlapTuple tuple1, int index1) {
      if (evaluated.getBit(index1)) {
        return bitset.getBit(index1);
      }
      evaluated.setBit(index1);
      if (other.exists(tuple1, index1)) {
        bitset.setBit(index1);
        return true;
      }
      return false;
    }

    boolean isFullEvaluated(int size) {
        // True only when indexes 0 to size-1 are all marked; for size 3 that means bits {0,1,2}.
        return evaluated.getLastBitPos() == size - 1 && evaluated.cardinality() == size;
    }
  }

  static class MtCacheReducer implements SingleReducer {
    static final int bucketSize = 1024;
    final List<OlapTuple> tupleList;
    final OlapBitmap bitset = OlapBitmapFactory.createBitmap();
    final ConcurrentHashMap evaluated = new ConcurrentHashMap<>();
    final SingleReducer other;

    public MtCacheReducer(List<OlapTuple> tupleList, SingleReducer red) {
      this.other = red;
      this.tupleList = tupleList;
    }

    @Override
    public boolean exists(OlapTuple tuple1, int index1) {
      // Index 2500 falls in bucket 2, which covers indexes 2048 to 3071, clipped to the list size.
      int bucket = index1 / bucketSize;
      // ConcurrentHashMap runs the function at most once per bucket key. That evaluates every
      // tuple in the bucket from tupleList, not from the tuple1 argument. The stored value only
      // marks the bucket as done.
      evaluated.computeIfAbsent(bucket, bucketKey-> {
        int bucketStart = bucket * bucketSize;
        for (int i = bucketStart; i < Math.min(bucketStart + bucketSize, tupleList.size()); i++) {
          boolean ret = other.exists(tupleList.get(i), i);
          if (ret) {
            synchronized (bitset) {
              bitset.setBit(i);
            }
          }
        }
        return this;
      });
      // Bitset reads and writes are synchronized on the bitset, because bucket tasks on different
      // threads set bits in it.
      synchronized (bitset) {
        return bitset.getBit(index1);
      }
    }
  }

  static class NoneEmpty implements SingleReducer {
    static final int bucketSize = 1024;
    final OlapBitmap isNotEmpty = OlapBitmapFactory.createBitmap();
    final BitSet visited;
    private final int listIndex;
    private final OlapFastCrossjoinContext context;

    public NoneEmpty(OlapFastCrossjoinContext fassrCrossjoinContext, int listIndex) {
      this.listIndex = listIndex;
      context = fassrCrossjoinContext;
      visited = new BitSet();
    }

    @Override
    public boolean exists(OlapTuple tuple1, int index1) {
      int bucket = index1 / bucketSize;
      if (visited.get(bucket)) {
        return isNotEmpty.getBit(index1);
      }
      int startBucket = bucket * bucketSize;
      // The context is asked to set bits in isNotEmpty for the whole range starting at
      // startBucket. The end of that range is passed as startBucket + 1024 even when it is past
      // the list's end.
      context.fastcrossjoin_initReduce(isNotEmpty, listIndex, startBucket, startBucket + bucketSize);
      visited.set(bucket);
      return isNotEmpty.getBit(index1);
    }
  }

  @Nullable
  public OlapDimension getOlapDimension() {
    OlapTuple oneTuple = getOneTuple();
    // A dimension is returned only for single-member tuples; otherwise the result is null.
    return oneTuple.getMemberCount() == 1 ? oneTuple.getMember(0).getDimension() : null;
  }

  public OlapHierarchy getOlapHierarchy() {
    OlapTuple oneTuple = getOneTuple();
    return oneTuple.getMemberCount() == 1 ? oneTuple.getMember(0).getHierarchy() : null;
  }

  public OlapLevel getOlapLevel() {
    // mutableLevel is set before the checks, so a null result is also cached and the scan runs
    // once.
    if (mutableLevel == null) {
      mutableLevel = new MutableObject<>(null);
      if (tupleList.get(0).getMemberCount() != 1) return null;
      OlapLevel level = tupleList.get(0).getMember(0).getLevel();
      for (int i = 1; i < tupleList.size(); i++) {
        // Levels are compared by identity, and any tuple with a different level makes the result
        // null.
        if (tupleList.get(i).getMember(0).getLevel() != level) return null;
      }
      mutableLevel.setValue(level);
    }
    return mutableLevel.getValue();
  }

  public boolean isAttributeIterator() {
    return isBaseAttributeIter;
  }

  public abstract CjFastListBaseIterator asAttributeCrossjoin(CjAttributesCrossjoin baseIterator, boolean iExistsPropagation, boolean otherExistsPropagation);

  public boolean excludeFromAutoExists() {
    // By default the iterator is not excluded.
    return false;
  }
}
