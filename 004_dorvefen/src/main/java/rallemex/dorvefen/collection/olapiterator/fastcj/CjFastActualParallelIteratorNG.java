/*
 * Produces crossjoin tuples in numbered slots, one slot per count given by
 * theOne.getNumberOfTuplesFirstIterator(). Each slot is filled by a per-thread copy of theOne
 * limited with setIterateOnly to that slot's position, and it keeps every tuple that copy yields.
 * next() walks the slots in order and fills a batch starting at the current slot whenever it
 * reaches one not yet filled. The batch has one slot per executor thread, or a single slot on the
 * calling thread if no executor can be acquired. Worker statistics are summed into atomic counters
 * that logInfo reports.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.eval.select.parallel.OlapExecutableTaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CjFastActualParallelIteratorNG implements CjFastActualBaseIterator {
  /**
   * Counts reset() calls across every instance, since the field is static.
   */
  public static final AtomicInteger TEST_RESET_COUNT = new AtomicInteger();
  private final OlapFastCrossjoinContext context;
  private final CjFastActualIterator theOne;
  private final int itemLimit;
  /**
   * Holds one copy of theOne per worker thread, so a thread reuses its copy across batches instead
   * of copying again.
   */
  private final ConcurrentHashMap<Thread, CjFastActualIterator> iterators  = new ConcurrentHashMap<>();
  /**
   * Each slot is null until filled, then holds that slot's tuples; next() sets it back to null
   * once it has been used up.
   */
  private final AtomicReferenceArray<List<OlapTuple>> tuples;
  private final AtomicLong statsCountSequential = new AtomicLong();
  private final AtomicLong statsCountTotalComb = new AtomicLong();
  private final AtomicLong statsCountEmptyFunctionCall = new AtomicLong();
  private final AtomicLong statsCountEmpty = new AtomicLong();
  /**
   * Cursor state is read and written only by next() and reset(), so plain ints are used.
   */
  private int tuplesPos;
  private int miniTuplesPos;
  private int combinationCount;

  CjFastActualParallelIteratorNG(OlapFastCrossjoinContext context, CjFastActualIterator theOne, int itemLimit) {
    this.context = context;
    this.theOne = theOne;
    this.itemLimit = itemLimit;
    tuples = new AtomicReferenceArray<>(theOne.getNumberOfTuplesFirstIterator());
  }

  @Override
  public void reset() {
    TEST_RESET_COUNT.incrementAndGet();
    theOne.reset();
    tuplesPos = 0;
    miniTuplesPos = 0;
    combinationCount = 0;

    statsCountSequential.set(0);
    statsCountTotalComb.set(0);
    statsCountEmptyFunctionCall.set(0);
    statsCountEmpty.set(0);
  }

  @Override
  public boolean isEmpty() {
    return theOne.isEmpty();
  }

  @Override
  @Nullable
  public OlapTuple next() {
    if (tuplesPos >= tuples.length()) return null;
    // A limit of -1 means no limit; with itemLimit 10, the eleventh call returns null because
    // combinationCount has reached 10.
    if (itemLimit != -1 && combinationCount >= itemLimit) return null;
    // The first call fills the batch starting at slot 0.
    if (tuplesPos == 0 && miniTuplesPos == 0) {
      computeMiniTuples(0);
    }
    List<OlapTuple> miniTuples = tuples.get(tuplesPos);
    // A slot still null here was not filled, for example because doComputeMiniTuples returned
    // early while the context was cancelling.
    if (miniTuples == null) {
      throw new RuntimeException("internal error: parallel crossjoin init error (" + tuplesPos + ")(" + miniTuplesPos + ")");
    }
    // When the current slot is used up, its list is dropped and the cursor moves on; with 4
    // threads, using up slot 3 finds slot 4 null and fills slots 4 to 7.
    while (miniTuplesPos >= miniTuples.size()) {
      tuples.set(tuplesPos++, null);
      if (tuplesPos < tuples.length() && tuples.get(tuplesPos) == null) {
        computeMiniTuples(tuplesPos);
      }
      miniTuplesPos = 0;
      // This loop steps over slots with no combinations without deepening the stack.
      if (tuplesPos >= tuples.length()) return null;
      miniTuples = tuples.get(tuplesPos);
      if (miniTuples == null) {
        throw new RuntimeException("internal error: parallel crossjoin init error (" + tuplesPos + ")(" + miniTuplesPos + ")");
      }
    }
    // Only tuples actually returned count toward itemLimit.
    combinationCount++;
    return miniTuples.get(miniTuplesPos++);
  }

  private void computeMiniTuples(int firstIteratorTuplePos) {
    // The finally block releases the executor even if a task throws.
    if (context.acquireParallelExecutor()) {
      try {
        OlapExecutableTaskExecutor executor = context.getParallelExecutor();
        int numberTasks = executor.threadCount();
        if (firstIteratorTuplePos == 0) {
          OlapFastCrossjoinIterator.LOGGER.debug("[fast-crossjoin] parallel thread count : " + numberTasks);
        }
        // Each task adds its itemId to the batch start, so a batch covers consecutive slots.
        executor.parallelExecution(numberTasks, itemId -> doComputeMiniTuples(firstIteratorTuplePos + itemId));
      } finally {
        context.releaseParallelExecutor();
      }
    } else {
      doComputeMiniTuples(firstIteratorTuplePos);
      statsCountSequential.addAndGet(1);
    }
  }

  private boolean doComputeMiniTuples(int firstIteratorTuplePos) {
    // Positions past the last slot, which the final batch can produce, are skipped without storing
    // anything.
    if (firstIteratorTuplePos >= tuples.length() || context.isCancelling()) return true;
    List<OlapTuple> miniTuples = new ArrayList<>();
    CjFastActualIterator iterator = iterators.computeIfAbsent(Thread.currentThread(), t -> theOne.newCopy());
    // The position limit must be set before reset() so that the copy restarts only over that slot.
    iterator.setIterateOnly(firstIteratorTuplePos);
    iterator.reset();
    OlapTuple tuple;
    int count = 0;
    while ((tuple = iterator.next()) != null) {
      miniTuples.add(tuple);
      count++;
      // Cancellation is checked every 100 tuples, and the partial list is still stored below.
      if (count % 100 == 0 && context.isCancelling()) {
        break;
      }
    }
    statsCountTotalComb.addAndGet(iterator.getStatsCountTotalComb());
    statsCountEmptyFunctionCall.addAndGet(iterator.getStatsCountEmptyFunctionCall());
    statsCountEmpty.addAndGet(iterator.getStatsCountEmpty());
    tuples.set(firstIteratorTuplePos, miniTuples);
    return true;
  }

  @Override
  public void logInfo(Logger logger, String infoSize) {
    logger.info("[fast-crossjoin] Combinations         : " + combinationCount);
    logger.info("[fast-crossjoin] Total Members        : " + statsCountTotalComb.get() + infoSize);
    logger.info("[fast-crossjoin] Empty Function Calls : " + statsCountEmptyFunctionCall.get());
    logger.info("[fast-crossjoin] Empty Calls          : " + statsCountEmpty.get());
    logger.info("[fast-crossjoin] Sequential Calls     : " + statsCountSequential.get());
  }
}
