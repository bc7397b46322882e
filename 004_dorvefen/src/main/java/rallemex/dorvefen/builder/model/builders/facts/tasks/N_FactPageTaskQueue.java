/*
 * Holds the pending tasks of one hierarchy index in first-in first-out order, with a fullness
 * limit derived from the load thread count.
 */
package rallemex.dorvefen.builder.model.builders.facts.tasks;

import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;

import java.util.Deque;
import java.util.LinkedList;

import org.jetbrains.annotations.Nullable;

// 1 queue = 1 hierarchy of 1 table page
public class N_FactPageTaskQueue
{
    private final int hierarchyIdx;
    private final Deque<N_FactPageTask> queue;
    /**
     * Only checked by isFull; offerLast still accepts tasks beyond it.
     */
    private final int maxSize;

    public N_FactPageTaskQueue(OlapEngineComponentConfiguration configuration, int hierarchyIdx)
    {
        this.queue = new LinkedList<N_FactPageTask>();
        this.hierarchyIdx = hierarchyIdx;

        // E.g. one thread gives a limit of 2, eight threads give 8.
        int threadCount = configuration.getProperties().getLoadProcessingThreadCount();

        // at least 2
        maxSize = Math.max(2, threadCount);
    }

    public int size()
    {
        return queue.size();
    }

    public boolean isFull()
    {
        return size() >= maxSize;
    }

    public void offerLast(N_FactPageTask task)
    {
        // A task for another hierarchy is rejected, so each queue holds one hierarchy only.
        if (task.getHierarchyIdx() != hierarchyIdx)
        {
            throw new RuntimeException("internal error: unexpected task hierarchy [queue:" + hierarchyIdx +
                    "] [task:" + task.getHierarchyIdx() + "]");
        }

        queue.offerLast(task);
    }

    @Nullable
    public N_FactPageTask pollFirst()
    {
        // Null when the queue is empty.
        return queue.pollFirst();
    }

    @Override
    public String toString()
    {
        return "" + hierarchyIdx + "(" + queue.size() + ")";
    }
}
