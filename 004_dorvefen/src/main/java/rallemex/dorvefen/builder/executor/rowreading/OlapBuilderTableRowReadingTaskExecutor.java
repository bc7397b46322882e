/*
 * Runs table row-reading tasks either one after another on the calling thread or through a
 * thread-pool service, with the choice made once in the constructor. The service exists only when
 * async reading is licensed and the configured reading thread count is positive. Otherwise it
 * stays null, and every later call treats null as meaning sequential mode. process() sends a task
 * factory to the matching path. shutdownNow() releases the service and lowers a counter shared by
 * all instances.
 */
package rallemex.dorvefen.builder.executor.rowreading;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorServiceListener;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskExecutor;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableRowReadingTaskExecutor {
  /**
   * Shared across all instances. Each constructor raises it and each shutdownNow() lowers it, so
   * it tracks executors that are live in the JVM.
   */
  private static final AtomicInteger count = new AtomicInteger();

  /**
   * Queue size handed to the service for each processTasks call. It is -1 in sequential mode,
   * where it is never read.
   */
  private final int singleLoadReadingQueueSize;

  @Nullable
  final OlapBuilderTableRowReadingThreadPoolExecutorService service;

  public OlapBuilderTableRowReadingTaskExecutor(final boolean asyncReadLicensed, final OlapProperties properties) {
    count.incrementAndGet();
    final int threadCount = properties.getLoadReadingThreadCount();
    // Both conditions are needed. With a license but a thread count of 0, or with 4 threads and no
    // license, reading stays sequential.
    final boolean async = asyncReadLicensed && threadCount > 0;
    if (async) {
      int serviceThreadCount = threadCount;
      // The service receives the counter value read just after this instance incremented it.
      service = new OlapBuilderTableRowReadingThreadPoolExecutorService(count.get(), serviceThreadCount);
      singleLoadReadingQueueSize = properties.getLoadReadingQueueSize();
      if (OlapLoggers.GENERAL.isInfoEnabled()) {
        OlapLoggers.GENERAL.info("[builder-reading-executor   ] count        : " + count.get());
        OlapLoggers.GENERAL.info("[builder-reading-executor   ] load request : " + properties.getActiveLoadCount());
        OlapLoggers.GENERAL.info("[builder-reading-executor   ] thread count : " + serviceThreadCount);
        OlapLoggers.GENERAL.info("[builder-reading-executor   ] queue size   : " + singleLoadReadingQueueSize);
        OlapLoggers.GENERAL.info("[builder-reading-executor   ] batch size   : " + properties.getLoadReadingRowBatch(false));
      }
    } else {
      service = null;
      singleLoadReadingQueueSize = -1;
      if (OlapLoggers.GENERAL.isInfoEnabled()) {
        OlapLoggers.GENERAL.info("[builder-reading-executor   ] thread count : sequential");
      }
    }

  }

  /**
   * Returns -1 in sequential mode, because nothing is queued there.
   */
  public int getQueuedTaskCount() {
    return service == null ? -1 : service.getQueuedTaskCount();
  }

  public boolean isAsynchronous() {
    return service != null;
  }

  public void shutdownNow() {
    // The counter drops even when there is no service, matching the increment that every
    // constructor performs.
    count.decrementAndGet();
    if (OlapLoggers.GENERAL.isInfoEnabled()) {
      OlapLoggers.GENERAL.info("[builder-reading-executor   ] shutdown requested (" + count.get() + ")");
    }
    if (service != null) {
      service.shutdownNow();
    }
    if (OlapLoggers.GENERAL.isInfoEnabled()) {
      OlapLoggers.GENERAL.info("[builder-reading-executor   ] bye");
    }
  }

  public void process(OlapBuilderContext context, OlapBuilderTableRowReadingTaskFactory tasks) {
    if (service == null) {
      processSequential(context, tasks);
    } else {
      processAsynchronous(context, tasks);
    }
  }

  private void processSequential(final OlapBuilderContext context, final OlapBuilderTableRowReadingTaskFactory tasks) {
    final Logger logger = context.getLoggers().builderTable();
    if (logger.isDebugEnabled()) {
      logger.debug("table(s) seq. reading task started");
    }
    try {
      tasks.init();
      OlapBuilderTableRowReadingTask task;
      // The factory marks the end of tasks by returning null. Each task runs to completion on this
      // thread before the next one is requested.
      while ((task = tasks.next()) != null) {
        OlapThreadPoolExecutorTaskExecutor.execute(task);
      }
    } finally {
      // done() runs even if init(), next() or a task throws, so the factory is always closed.
      tasks.done();
      if (logger.isDebugEnabled()) {
        logger.debug("table(s) seq. reading task completed");
      }
    }
  }

  private void processAsynchronous(final OlapBuilderContext context, final OlapBuilderTableRowReadingTaskFactory tasks) {
    // This guard protects against direct calls made while the service is null. process() already
    // avoids them.
    if (service == null) {
      throw new RuntimeException("internal error: missing builder reading service");
    }
    final Logger logger = context.getLoggers().builderTable();
    // The debug level is sampled once per call. When debug is off, the no-op listener avoids
    // creating a LoggingListener.
    service.processTasks(context, singleLoadReadingQueueSize, tasks, logger.isDebugEnabled() ? new LoggingListener(logger) : IOlapThreadPoolExecutorServiceListener.EMPTY_LISTENER);
  }

  //-------------------------------------------------------------------------------------------------------------------
  // SUPPORT
  //-------------------------------------------------------------------------------------------------------------------
  private static class LoggingListener implements IOlapThreadPoolExecutorServiceListener {
    private final Logger logger;

    public LoggingListener(Logger logger) {
      this.logger = logger;
    }

    @Override
    public void onProcessTasksStarted() {
      if (logger.isDebugEnabled()) {
        logger.debug("table(s) async. reading task started");
      }
    }

    @Override
    public void onWaitingForTaskProcessingCompletion(final int taskCount) {
      if (logger.isDebugEnabled()) {
        logger.debug("table(s) async. waiting for reading task completed (" + taskCount + ")");
      }
    }
    
    @Override
    public void onWaitingForTaskProcessingCompleted() {
      if (logger.isDebugEnabled()) {
        logger.debug("table(s) async.waiting for reading task completed done");
      }
    }

    @Override
    public void onProcessTasksCompleted() {
      if (logger.isDebugEnabled()) {
        logger.debug("table(s) async. reading task completed");
      }
    }

    @Override
    public void onNextTaskException(final RuntimeException ex) {
      if (logger.isDebugEnabled()) {
        logger.debug("table(s) async. reading task generation error", ex);
      }
    }
  }
}
