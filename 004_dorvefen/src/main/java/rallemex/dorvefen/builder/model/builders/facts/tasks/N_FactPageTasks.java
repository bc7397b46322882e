/*
 * Schedules the tasks of one fact page across worker threads, with one queue per task hierarchy
 * index and one shared lock guarding every queue, flag and offset. Producers call addBatch, which
 * waits while any queue is full and then appends the batch's tasks. Workers call process, which
 * takes all pending tasks of one available queue, runs them outside the lock, and then advances
 * that queue's row offset. A queue is flagged unavailable while its tasks run, so each hierarchy
 * is processed by one thread at a time and in order. restore sets the starting offset for queues
 * created later; onFactsProcessingCompleted checks that all queues are empty and at one offset,
 * and returns that offset.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.dorvefen.request.OlapServerCancelledRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;

public class N_FactPageTasks
{
    // 1 queue per task hierarchy index
    private final ReentrantLock queuesLOCK;
    /**
     * Producers wait on it while a queue is full; process signals it after draining a queue.
     */
    private final Condition queuesFullCondition;

    private final OlapEngineComponentConfiguration configuration;
    private final N_FactPage page;
    /**
     * Each queue is created on the first task for its index; the array is sized one past the
     * indexing hierarchy array size.
     */
    private final N_FactPageTaskQueue[] queues;
    /**
     * True when a created queue is not being worked on; only such queues are drained by process.
     */
    private final boolean[] availableQueues;
    /**
     * Starting offset copied into rowOffsets when a queue is created; queues created before
     * restore keep their earlier offset.
     */
    private final int[] restoredRowOffsets;
    /**
     * Page row for the next task of each queue, advanced by the rows each drained run reports.
     */
    private final int[] rowOffsets;

    public N_FactPageTasks(OlapEngineComponentConfiguration configuration, S_SchemaDef schemaDef, N_FactPage page)
    {
        this.queuesLOCK = new ReentrantLock();
        this.queuesFullCondition = queuesLOCK.newCondition();

        this.configuration = configuration;
        this.page = page;
        this.queues = new N_FactPageTaskQueue[schemaDef.getIndexingHierarchyArraySize() + 1];
        this.availableQueues = new boolean[queues.length];
        this.restoredRowOffsets = new int[queues.length];
        this.rowOffsets = new int[queues.length];
    }

    public void restore(int nextRowId)
    {
        queuesLOCK.lock();
        try
        {
            for (int idx = 0; idx < restoredRowOffsets.length; idx++)
            {
                // E.g. restore(500) makes any queue created afterwards start its tasks at row 500.
                restoredRowOffsets[idx] = nextRowId;
            }
        }
        finally
        {
            queuesLOCK.unlock();
        }
    }

    public int onFactsProcessingCompleted()
    {
        queuesLOCK.lock();

        int nextRowId = -1;
        try
        {
            // ensure all facts tasks are processed
            for (int queueIdx = 0; queueIdx < queues.length; queueIdx++)
            {
                N_FactPageTaskQueue queue = queues[queueIdx];
                // A queue still holding tasks ends the call with an error instead of a row count.
                if (queue != null && queue.size() > 0)
                {
                    throw new RuntimeException("internal error: facts [" + page.getNameForStats() +
                            "] unexpected remaining task(s) [" + queue.size() + "][" +
                            queueIdx + "]");
                }
            }

            // compute processed rows count
            // all queue row offsets must be equal when all queues are processed
            for (int rowQueueIdx = 0; rowQueueIdx < queues.length; rowQueueIdx++)
            {
                N_FactPageTaskQueue queue = queues[rowQueueIdx];
                if (queue != null)
                {
                    // The first created queue sets the expected count; e.g. offsets 1500 and 1500
                    // return 1500, while 1500 and 1200 throw.
                    if (nextRowId == -1)
                    {
                        nextRowId = rowOffsets[rowQueueIdx];
                    }
                    else if (rowOffsets[rowQueueIdx] != nextRowId)
                    {
                        throw new RuntimeException("internal error: facts [" + page.getNameForStats() +
                                "] unexpected row count [" + nextRowId + "][" +
                                rowOffsets[rowQueueIdx] + "]");
                    }
                }
            }

            if (nextRowId == -1)
            {
                // No queue was ever created, so no rows were added.
                nextRowId = 0;
            }
        }
        finally
        {
            queuesLOCK.unlock();
        }

        return nextRowId;
    }

    public void addBatch(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats,
            N_FactPageBatchHierarchiesInfo batch)
    {
        List<N_FactPageTask> tasks = batch.createTasks(page);

        addTasks(context, stats, tasks);
    }

    private void addTasks(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats, List<N_FactPageTask> tasks)
    {
        // Counts a contended acquisition before timing how long taking the lock takes.
        if (queuesLOCK.isLocked() && stats != null)
        {
            stats.onPageLock();
        }

        long startNS = System.nanoTime();

        queuesLOCK.lock();
        try
        {
            if (stats != null)
            {
                stats.onPageLockNS(System.nanoTime() - startNS);
            }

            // check if at least 1 queue if full
            boolean oneQueueFull;
            // The check repeats after every wakeup, since another producer may have filled a queue
            // again.
            do
            {
                oneQueueFull = false;

                for (N_FactPageTaskQueue queue : queues)
                {
                    if (queue != null && queue.isFull())
                    {
                        oneQueueFull = true;
                        break;
                    }
                }

                // wait
                if (oneQueueFull)
                {
                    try
                    {
                        queuesFullCondition.await();
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt without cancellation is logged, and the wait resumes.
                        boolean cancelling = context.isCancelling();

                        OlapLoggers.BUILDER.info("[facts] addTasks interrupted [cancelling:" + cancelling + "]", ex);

                        if (cancelling)
                        {
                            throw new OlapServerCancelledRequestException("[facts] addTasks interrupted");
                        }
                    }
                }
            }
            while (oneQueueFull);

            // add tasks in queues
            int taskCount = tasks.size();
            for (int taskIdx = 0; taskIdx < taskCount; taskIdx++)
            {
                N_FactPageTask task = tasks.get(taskIdx);

                int hierarchyIdx = task.getHierarchyIdx();

                N_FactPageTaskQueue queue = queues[hierarchyIdx];
                if (queue == null)
                {
                    // A new queue starts from the restored offset and is available to workers at
                    // once.
                    queue = queues[hierarchyIdx] = new N_FactPageTaskQueue(configuration, hierarchyIdx);
                    rowOffsets[hierarchyIdx] = restoredRowOffsets[hierarchyIdx];
                    availableQueues[hierarchyIdx] = true;
                }

                // Tasks keep their list order inside each queue, which fixes the order in which
                // process runs them.
                queue.offerLast(task);
            }
        }
        finally
        {
            queuesLOCK.unlock();
        }
    }

    public void process(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats)
    {
        while (true)
        {
            List<N_FactPageTask> tasks = null;
            int taskQueueIdx = 0;
            int taskQueueRowOffset;

            // pop all queue tasks
            {
                taskQueueRowOffset = 0;

                if (queuesLOCK.isLocked() && stats != null)
                {
                    stats.onPageLock();
                }

                long startNS = System.nanoTime();

                queuesLOCK.lock();
                try
                {
                    if (stats != null)
                    {
                        stats.onPageLockNS(System.nanoTime() - startNS);
                    }

                    // Queues are scanned from index 0, so lower indices are taken first when
                    // several hold tasks.
                    for (int queueIdx = 0; queueIdx < availableQueues.length; queueIdx++)
                    {
                        // Every available index has a queue, since the flag is only set when the
                        // queue is created.
                        if (availableQueues[queueIdx])
                        {
                            N_FactPageTaskQueue queue = queues[queueIdx];

                            N_FactPageTask task = null;
                            while ((task = queue.pollFirst()) != null)
                            {
                                if (tasks == null)
                                {
                                    tasks = new ArrayList<>();
                                }
                                tasks.add(task);
                            }

                            // An available but empty queue leaves tasks null, and the scan moves
                            // on.
                            if (tasks != null)
                            {
                                // one queue is available, another thread can add tasks
                                queuesFullCondition.signalAll();

                                taskQueueIdx = queueIdx;
                                taskQueueRowOffset = rowOffsets[queueIdx];
                                // Marking the queue unavailable keeps other workers off this
                                // hierarchy until its offset is updated.
                                availableQueues[queueIdx] = false;

                                break;
                            }
                        }
                    }
                }
                finally
                {
                    queuesLOCK.unlock();
                }
            }

            if (tasks == null)
            {
                // No available queue had work, so the worker returns; tasks added later are left
                // for a later call.
                break;
            }

            // process queue tasks
            // the queue is marked unavailable while its tasks are processed
            int processedRowCount = 0;
            int taskCount = tasks.size();
            for (int taskIdx = 0; taskIdx < taskCount; taskIdx++)
            {
                N_FactPageTask task = tasks.get(taskIdx);
                // Each task starts where the previous one ended; e.g. with offset 1000 and tasks
                // of 200 and 300 rows, they get offsets 1000 and 1200, and the queue offset
                // becomes 1500.
                processedRowCount += task.process(context, taskQueueRowOffset + processedRowCount);
            }

            // update row offsets & mark queue as available
            {
                if (queuesLOCK.isLocked() && stats != null)
                {
                    stats.onPageLock();
                }

                long startNS = System.nanoTime();

                queuesLOCK.lock();
                try
                {
                    if (stats != null)
                    {
                        stats.onPageLockNS(System.nanoTime() - startNS);
                    }

                    // Offset and flag change together under the lock, so the next drain of this
                    // queue starts after these rows.
                    rowOffsets[taskQueueIdx] += processedRowCount;
                    availableQueues[taskQueueIdx] = true;
                }
                finally
                {
                    queuesLOCK.unlock();
                }
            }
        }
    }
}
