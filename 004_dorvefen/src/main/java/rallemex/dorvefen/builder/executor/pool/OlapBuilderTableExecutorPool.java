package rallemex.dorvefen.builder.executor.pool;

import rallemex.dorvefen.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskExecutor;
import rallemex.dorvefen.builder.executor.rowreading.OlapBuilderTableRowReadingTaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * The table reading / processing executors of the engine; they are all shut down with the engine.
 */
public class OlapBuilderTableExecutorPool {

    private final List<OlapBuilderTableRowReadingTaskExecutor> readingExecutors = new ArrayList<>();
    private final List<OlapBuilderTableRowProcessingTaskExecutor> processingExecutors = new ArrayList<>();

    /**
     * Both lists always grow together; synchronized against a concurrent shutdown.
     */
    public synchronized void register(OlapBuilderTableRowReadingTaskExecutor readingExecutor, OlapBuilderTableRowProcessingTaskExecutor processingExecutor) {
        readingExecutors.add(readingExecutor);
        processingExecutors.add(processingExecutor);
    }

    public synchronized void shutdownNow() {
        // Reading executors are stopped first: their tasks are what hand work to the processing
        // executors.
        readingExecutors.forEach(OlapBuilderTableRowReadingTaskExecutor::shutdownNow);
        processingExecutors.forEach(OlapBuilderTableRowProcessingTaskExecutor::shutdownNow);
        // Cleared so executors are not kept once stopped and a second call does nothing.
        readingExecutors.clear();
        processingExecutors.clear();
    }
}
