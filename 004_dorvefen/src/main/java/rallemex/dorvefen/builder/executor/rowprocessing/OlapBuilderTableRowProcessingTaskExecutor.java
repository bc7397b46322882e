package rallemex.dorvefen.builder.executor.rowprocessing;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.executor.rowreading.OlapBuilderTableRowReadingThreadPoolExecutorService;
import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorServiceListener;
import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorTask;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskExecutor;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the processing tasks of the rows read (the table listeners): in the calling thread, or in
 * a pool of threads when asynchronous processing is available.
 */
public class OlapBuilderTableRowProcessingTaskExecutor {

    /**
     * Shared by all instances: raised by each constructor, lowered by each shutdown, and used to
     * name the thread pools.
     */
    private static final AtomicInteger count = new AtomicInteger();

    private final int queueSize;
    @Nullable
    private final OlapBuilderTableRowReadingThreadPoolExecutorService service;

    public OlapBuilderTableRowProcessingTaskExecutor(final boolean asyncProcLicensed, final OlapProperties properties) {
        count.incrementAndGet();
        final int threadCount = properties.getLoadProcessingThreadCount();
        // Threads only when licensed and the configured count is positive; zero or less means
        // sequential processing.
        if (asyncProcLicensed && threadCount > 0) {
            // Named after the current count, e.g. "builder-processing-2" when two executors are
            // alive.
            service = new OlapBuilderTableRowReadingThreadPoolExecutorService("builder-processing-" + count.get(), threadCount);
            queueSize = properties.getLoadProcessingQueueSize();
            if (OlapLoggers.GENERAL.isInfoEnabled()) {
                OlapLoggers.GENERAL.info("[builder-processing-executor] thread count : " + threadCount);
                OlapLoggers.GENERAL.info("[builder-processing-executor] queue size   : " + queueSize);
            }
        } else {
            service = null;
            // -1 marks that there is no queue; getQueuedTaskCount returns -1 too in sequential
            // mode.
            queueSize = -1;
            if (OlapLoggers.GENERAL.isInfoEnabled()) {
                OlapLoggers.GENERAL.info("[builder-processing-executor] thread count : sequential");
            }
        }
    }

    public boolean isAsynchronous() {
        return service != null;
    }

    public int getQueuedTaskCount() {
        return service == null ? -1 : service.getQueuedTaskCount();
    }

    public long getQueueTaskSize() {
        return queueSize;
    }

    public void shutdownNow() {
        // Lowered even in sequential mode, matching the increment every constructor makes.
        count.decrementAndGet();
        if (service != null) {
            service.shutdownNow();
        }
    }

    public void process(OlapBuilderContext context, OlapBuilderTableRowProcessingTaskFactory<?> tasks) {
        if (service == null) {
            // Sequential: each task runs in the calling thread until the factory returns null, and
            // done is called even when a task throws.
            tasks.init();
            try {
                IOlapThreadPoolExecutorTask task;
                while ((task = tasks.next()) != null) {
                    OlapThreadPoolExecutorTaskExecutor.execute(task);
                }
            } finally {
                tasks.done();
            }
        } else {
            // Asynchronous: the factory is handed to the pool along with the configured queue
            // size, without a listener.
            service.processTasks(context, queueSize, tasks, IOlapThreadPoolExecutorServiceListener.EMPTY_LISTENER);
        }
    }
}
