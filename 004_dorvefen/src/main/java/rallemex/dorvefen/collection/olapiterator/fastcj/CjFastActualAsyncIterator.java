/*
 * Wraps a private copy of a CjFastActualIterator so that combinations are computed on a background
 * thread and handed over in batches through a bounded blocking queue. reset has to run before the
 * first next, because it resets the copy and creates the queue; the first next then starts the
 * producer thread. The producer takes up to BATCH_SIZE tuples per batch and blocks when
 * BATCH_COUNT batches are waiting. It finishes with a batch whose list is null. The consumer
 * drains the batches in order and stops at that null batch, at itemLimit or on cancellation. A
 * housekeeper registered with the context sets done and clears the queue.
 */
package rallemex.dorvefen.collection.olapiterator.fastcj;

import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.select.context.OlapFastCrossjoinContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class CjFastActualAsyncIterator implements CjFastActualBaseIterator {

    /**
     * Incremented on every reset of any instance.
     */
    public final static AtomicInteger TEST_RESET_COUNT = new AtomicInteger();

    /**
     * Queue capacity in batches, read at each reset; the producer blocks in put once this many
     * batches are waiting unconsumed.
     */
    public final static AtomicInteger BATCH_COUNT = new AtomicInteger(10);
    /**
     * Tuples per batch, read once when each producer thread starts.
     */
    public final static AtomicInteger BATCH_SIZE = new AtomicInteger(100);

    /**
     * Static counter used only to build the producer thread names.
     */
    private static int UID = 0;

    private final OlapFastCrossjoinContext context;
    private final CjFastActualIterator underlying;
    /**
     * A value of -1 means no limit; otherwise next returns null once this many tuples have been
     * returned.
     */
    private final int itemLimit;

    private final AtomicLong statsCountSequential = new AtomicLong();
    private final AtomicLong statsCountTotalComb = new AtomicLong();
    private final AtomicLong statsCountEmptyFunctionCall = new AtomicLong();
    private final AtomicLong statsCountEmpty = new AtomicLong();

    private BlockingQueue<Batch> queue;
    private boolean producerStarted;
    private List<OlapTuple> miniTuples;
    private int miniTuplesPos;

    private int combinationCount;
    /**
     * Volatile because the producer thread and the housekeeper read or set it while the consumer
     * thread also uses it.
     */
    private volatile boolean done;

    CjFastActualAsyncIterator(OlapFastCrossjoinContext context, CjFastActualIterator theOne, int itemLimit) {
        this.context = context;
        // The copy keeps the producer thread's iteration state apart from theOne.
        this.underlying = theOne.newCopy();
        this.itemLimit = itemLimit;
    }

    @Override
    public void reset() {
        TEST_RESET_COUNT.incrementAndGet();

        underlying.reset();
        statsCountSequential.set(0);
        statsCountTotalComb.set(0);
        statsCountEmptyFunctionCall.set(0);
        statsCountEmpty.set(0);

        // Each reset creates a fresh queue, and the housekeeper and the producer use whichever
        // queue the field holds at that moment.
        queue = new LinkedBlockingQueue<>(BATCH_COUNT.get());
        producerStarted = false;
        miniTuples = null;
        miniTuplesPos = 0;

        combinationCount = 0;
        done = false;
    }

    @Override
    public boolean isEmpty() {
        return underlying.isEmpty();
    }

    @Override
    @Nullable
    public OlapTuple next() {
        if (done)
            return null;
        // For example, with itemLimit 250 the 251st call sets done and returns null.
        if (itemLimit != -1 && combinationCount >= itemLimit) {
            done = true;
            return null;
        }
        this.getOrComputeMiniTuples();
        if (miniTuples == null) {
            done = true;
            return null;
        }
        // The index is always in range here: non-null batch lists are never empty, and a list that
        // is used up is replaced before this line runs.
        OlapTuple tuple = miniTuples.get(miniTuplesPos++);
        combinationCount++;

        return tuple;
    }

    private void getOrComputeMiniTuples() {
        if (!producerStarted)
            this.start();

        // A new batch is taken only when there is none yet or the current one is fully used.
        if (miniTuples == null || miniTuplesPos >= miniTuples.size()) {

            while (!done && !context.isCancelling()) {
                try {
                    // Blocks until the producer puts a batch; the final batch carries a null list,
                    // which leaves miniTuples null so that next ends.
                    Batch batch = queue.take();
                    miniTuples = batch.tuples();
                    miniTuplesPos = 0;
                    return;
                }
                catch (InterruptedException ex) {
                    // After an interrupt the loop simply tries take again unless done or
                    // cancellation has been set.
                    OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. take interrupted");
                }
            }
            // Reached only when done or cancellation stopped the wait, so next will report the
            // end.
            miniTuples = null;
            miniTuplesPos = 0;
        }
    }

    private void start() {
        producerStarted = true;
        String threadUID = "FCJ-" + UID++;
        OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer starting " + threadUID);

        new Thread(() -> {
            // Clearing the queue frees a producer blocked in put, and setting done stops both the
            // producer and consumer loops.
            context.registerHousekeeper(() -> {
                OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer " + threadUID + " housekeeping");
                done = true;
                queue.clear();
            });
            try {
                int batchSize = BATCH_SIZE.get();
                OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer started batch-size:" + batchSize);

                int batchId = 0;
                while (!done && !context.isCancelling()) {
                    try {
                        List<OlapTuple> tuples = doComputeMiniTuples(batchSize);
                        Batch batch = new Batch(batchId++, tuples);

                        // The null-list batch is queued as well, so that the consumer learns
                        // iteration has ended instead of waiting forever.
                        queue.put(batch);

                        if (tuples == null) {
                            OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer iteration completed");
                            break;
                        }
                    }
                    catch (InterruptedException ex) {
                        OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer put interrupted");
                    }
                }

            }
            finally {
                OlapLoggers.MDX_EVALUATION.info("[fast-crossjoin] async. producer completed");
            }

        }, threadUID).start();
    }

    private List<OlapTuple> doComputeMiniTuples(int batchSize) {
        List<OlapTuple> batch = null;
        int count = 0;

        OlapTuple tuple;
        // A batch ends at batchSize or when the wrapped iterator returns null; because the list is
        // created lazily, an exhausted iterator yields null rather than an empty list.
        while (count < batchSize && (tuple = underlying.next()) != null) {
            if (batch == null)
                batch = new ArrayList<>();

            batch.add(tuple);
            count++;
            // Cancellation is checked every 100 tuples, for example after the 100th and 200th
            // tuple of one batch.
            if (count % 100 == 0 && context.isCancelling())
                break;
        }
        if (batch != null) {
            // The wrapped iterator's counters are added after every non-null batch.
            statsCountTotalComb.addAndGet(underlying.getStatsCountTotalComb());
            statsCountEmptyFunctionCall.addAndGet(underlying.getStatsCountEmptyFunctionCall());
            statsCountEmpty.addAndGet(underlying.getStatsCountEmpty());
        }
        return batch;
    }

    @Override
    public void logInfo(Logger logger, String infoSize) {
        logger.info("[fast-crossjoin] Combinations         : " + combinationCount);
        logger.info("[fast-crossjoin] Total Members        : " + statsCountTotalComb.get() + infoSize);
        logger.info("[fast-crossjoin] Empty Function Calls : " + statsCountEmptyFunctionCall.get());
        logger.info("[fast-crossjoin] Empty Calls          : " + statsCountEmpty.get());
        logger.info("[fast-crossjoin] Sequential Calls     : " + statsCountSequential.get());
    }
    
    /**
     * A null tuples list marks the end of production, and id numbers the batches from 0.
     */
    record Batch(int id, @Nullable List<OlapTuple> tuples){}
}
