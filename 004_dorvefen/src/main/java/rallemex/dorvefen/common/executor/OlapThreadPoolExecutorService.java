package rallemex.dorvefen.common.executor;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.common.IOlapContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * A thread pool with two fundamental differences:
 * <ul>
 * <li>it is created with a fixed core size and it doesn't grow or shrink, and we exploit this fact.</li>
 * <li>it uses a {@link OlapThreadPoolExecutorServiceQueue} whose capacity is {@link Integer#MAX_VALUE}; the number
 * of submitted tasks is limited by the queue size given to {@link #processTasks}.</li>
 * </ul>
 * In addition the {@link OlapThreadPoolExecutorService} also provides the following services:
 * <ul>
 * <li>schedule the tasks comprising a task list</li>
 * <li>execute a list of tasks
 * <ul>
 * <li>i.e. generate/execute tasks as permitted by the scheduling policy but don't generate more tasks than
 * the queue size</li>
 * <li>exception management and cancellation policy to ensure the execution of the tasks list is aborted in
 * case of exception or cancellation</li>
 * </ul>
 * </li>
 * </ul>
 *
 * @param <CTXT> The OLAP execution context type
 *
 */
public abstract class OlapThreadPoolExecutorService<CTXT extends IOlapContext> extends ThreadPoolExecutor {
  /**
   * Pool name; passed to the thread factory and the executing context, and quoted in internal
   * error messages.
   */
  private final String type;

  /**
   * Core and maximum size are equal and the queue never refuses a task, so the pool never grows
   * past threadCount, and idle core threads are never timed out.
   */
  public OlapThreadPoolExecutorService(String type, int threadCount) {
    super(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, new OlapThreadPoolExecutorServiceQueue(new OlapThreadPoolExecutorOrderedFutureTaskQueue()), new OlapThreadFactory(type));
    this.type = type;
  }

  public boolean isMdx() {
    return false;
  }

  public int getQueuedTaskCount() {
    return getQueue().size();
  }

  /**
   * Blocks the caller until every submitted task has completed. Generation stops at the first null
   * task, generation exception or refused submission, but tasks already submitted are still waited
   * for.
   */
  public void processTasks(CTXT context, int queueSize, IOlapThreadPoolExecutorTaskFactory tasks, IOlapThreadPoolExecutorServiceListener listener) {
    final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy = tasks.getSchedulingPolicy();
    final ExecutingContext executingContext = createExecutingContext(schedulingPolicy, context, queueSize);
    // A subclass may return null to skip the whole task list; no listener callback and no
    // tasks.init() happen then.
    if (executingContext == null) {
      return;
    }
    listener.onProcessTasksStarted();
    try {
      try {
        tasks.init();
        int taskCount = 0;
        for (; ; ) {
          final IOlapThreadPoolExecutorTask task;
          try {
            task = tasks.next();
          } catch (RuntimeException ex) {
            // Generation failures go to both the listener and the context; the loop stops, then
            // waits for the tasks already submitted.
            listener.onNextTaskException(ex);
            executingContext.onNextTaskException(ex);
            break;
          }
          if (task == null) {
            break;
          }
          // Counted before submission, so a task refused by submitTask is still included in the
          // count given to the listener.
          taskCount++;
          if (!submitTask(executingContext, task)) {
            break;
          }
        }
        listener.onWaitingForTaskProcessingCompletion(taskCount);
        // Rethrows the first recorded task exception, if any, once every submitted task has
        // completed.
        waitForAllTasks(executingContext);
        listener.onWaitingForTaskProcessingCompleted();
      } finally {
        tasks.done();
        listener.onProcessTasksCompleted();
      }
    } finally {
      // Marks the context done even if init, generation or waiting threw.
      deleteExecutingContext(executingContext);
    }
  }

  @Nullable
  private ExecutingContext createExecutingContext(OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, CTXT context, int queueSize) {
    // A non-positive size would give the semaphore no permits, and the first acquire would block
    // forever.
    if (queueSize <= 0) {
      throw new IllegalArgumentException();
    }
    return doCreateExecutingContext(type, schedulingPolicy, context, queueSize);
  }

  protected abstract ExecutingContext doCreateExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, CTXT context, int queueSize);

  private void deleteExecutingContext(ExecutingContext executingContext) {
    if (executingContext != null) {
      executingContext.done.set(true);
    }
  }

  /**
   * Submit a new task
   *
   * @param executingContext the tasks list context
   * @param task             the task
   * @return true if the task was submitted false otherwise (e.g. the submission was refused due to cancellation or
   * exception or the wait for a free queue slot was interrupted)
   */
  private boolean submitTask(ExecutingContext executingContext, final IOlapThreadPoolExecutorTask task) {
    // abort the submission in case of exception or cancellation
    if (!executingContext.willExecuteTask()) {
      return false;
    }
    try {
      // wait for a free slot in the queue
      executingContext.queueSizeSemaphore.acquire();
    } catch (InterruptedException e) {
      // No permit was taken, so none is released; generation stops but the already-submitted tasks
      // are still waited for.
      return false;
    }
    try {
      OlapThreadPoolContextFutureTask future = new OlapThreadPoolContextFutureTask(executingContext, task);
      // Queued before it is counted: a worker may complete it first, and completedFutureCount can
      // briefly exceed submittedFutureCount. This is harmless, since the submitting thread reads
      // the submitted count only after generation ends.
      execute(future);
      // register the submitted future
      executingContext.registerSubmittedFuture(future);
      // successfully executed runnable
      return true;
    } catch (RuntimeException ex) {
      // runnable submit failed
      executingContext.queueSizeSemaphore.release();
      // Recorded so that willExecuteTask turns false when the subclass reports it through
      // reportException.
      executingContext.reportRuntimeExceptionOnSubmit(ex);
      return false;
    }
  }

  /**
   * Unlike the standard execute, this ignores worker counts and never hands the task straight to a
   * new thread. Every task goes through the queue, so it must be an
   * OlapThreadPoolContextFutureTask or the cast fails.
   */
  @Override
  public void execute(Runnable command) {
    // patched execute removing work queue rejections
    if (isShutdown()) {
      throw new RejectedExecutionException("Task " + command.toString() + " rejected from " + toString());
    }
    OlapThreadPoolContextFutureTask task = (OlapThreadPoolContextFutureTask) command;
    // The queue's offer always returns true, so rejection only comes from the shutdown checks.
    if (!getQueue().offer(task)) {
      throw new RejectedExecutionException("Task " + command.toString() + " rejected from " + toString());
    }
    // patched execute (without interference lock)
    if (isShutdown() && remove(task)) {
      task.cancel(false);
      throw new RejectedExecutionException("Task " + command.toString() + " rejected from " + toString());
    } else {
      // make sure all the core threads are started to process the queue
      prestartAllCoreThreads();
    }
  }

  public void waitForAllTasks(ExecutingContext executingContext) throws CdRuntimeException {
    executingContext.waitForAllTasksAndReportExecutionException();
  }

  // method invoked just before actual run to handle registration of the running future in its executing context
  @Override
  protected void beforeExecute(Thread worker, Runnable command) {
    super.beforeExecute(worker, command);
    // Runs on the worker thread, so a later cancel(true) from cancelRunningFutures interrupts this
    // worker.
    OlapThreadPoolContextFutureTask future = (OlapThreadPoolContextFutureTask) command;
    // register the running future
    future.executingContext.registerRunningFuture(future);
  }

  // method invoked just after actual run to handle unregistration of the future in its executing context
  // (this is where the exceptions swallowed by the future are retrieved)
  @Override
  protected void afterExecute(Runnable command, Throwable error) {
    // The order matters. The permit and the running list are released before the completed count
    // is raised and notified, so the waiter never sees an entry left in runningFutures once the
    // count is reached.
    super.afterExecute(command, error);
    // the command
    OlapThreadPoolContextFutureTask future = (OlapThreadPoolContextFutureTask) command;
    // the queue
    OlapThreadPoolExecutorServiceQueue<OlapThreadPoolContextFutureTask> queue = (OlapThreadPoolExecutorServiceQueue) getQueue();
    // update the queue on task execution completion
    queue.onAfterExecute(future);
    // release the semaphore
    future.executingContext.queueSizeSemaphore.release();
    // unregister the running future
    future.executingContext.unregisterRunningFuture(future);
    // unregister the submitted future (this registration handles the execution exceptions/errors management)
    future.executingContext.unregisterSubmittedFuture(future, error);
  }

  /**
   * Context of the execution of a task list: it is created before the submission of the first task and marked done
   * after the task list has completed (i.e. {@link #waitForAllTasks(ExecutingContext)} completes).
   *
   */
  public static abstract class ExecutingContext<CTXT extends IOlapContext> {
    // the execution type
    private final String type;
    // the scheduling policy
    private final OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy;
    // the top level olap context
    private final CTXT executionContext;
    // true if the context is no longer used.
    private final AtomicBoolean done = new AtomicBoolean();
    // semaphore to limit to 'queueSize' concurrently submitted runnables
    private final Semaphore queueSizeSemaphore;

    /*
    * @param queueSize the maximum number of submitted and not yet completed runnables.
    */
    public ExecutingContext(String type, OlapThreadPoolExecutorTaskSchedulingPolicy schedulingPolicy, CTXT executionContext, int queueSize) {
      this.type = type;
      this.schedulingPolicy = schedulingPolicy;
      this.executionContext = executionContext;
      // One permit per submitted task that has not completed yet; for example, queueSize 4 lets a
      // fifth submission block until one of the four ends.
      queueSizeSemaphore = new Semaphore(queueSize);
    }

    String getType() {
      return type;
    }

    OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
      return schedulingPolicy;
    }

    // true if at the call time, the submissions are permitted: the execution context is not cancelling and no exception has been
    // reported
    boolean willExecuteTask() {
      // Reflects only the first recorded exception; later ones are dropped by reportException.
      return !executionContext.isCancelling() && exception.get() == null;
    }

    /* True once the processing of the task list is over */
    boolean isDone() {
      return done.get();
    }

    // submitted (but not necessarily executed or even started) tasks;
    // only updated by the thread submitting the tasks
    private int submittedFutureCount;
    /**
     * Raised by worker threads; always read and written under completedFutureLOCK.
     */
    private int completedFutureCount;
    private final Object completedFutureLOCK = new Object();
    // the tasks currently being processed
    private final List<OlapThreadPoolContextFutureTask> runningFutures = new ArrayList<OlapThreadPoolContextFutureTask>();
    // the exceptions raised on async tasks
    private final AtomicReference<CdRuntimeException> exception = new AtomicReference<CdRuntimeException>();

    //
    // Submitted tasks management
    //

    /* Called on runnable submission */
    private void registerSubmittedFuture(OlapThreadPoolContextFutureTask future) {
      submittedFutureCount++;
    }

    /* Called on runnable execution completion */
    private void unregisterSubmittedFuture(OlapThreadPoolContextFutureTask future, Throwable error) {
      // afterExecute runs after the future's run method, and a FutureTask catches task failures,
      // so a non-done future or a non-null error means broken bookkeeping.
      if (!future.isDone()) {
        throw new RuntimeException("internal error: inconsistent " + type + " execution (1)");
      }
      if (error != null) {
        throw new RuntimeException("internal error: inconsistent " + type + " execution (2)");
      }
      // get the completed future and report its exception, if any;
      // without this code, the futures would silently drop their exceptions
      try {
        // Never blocks, because the future is already done.
        future.get();
      } catch (CancellationException e) {
        // cancelled tasks are ignored
      } catch (InterruptedException e) {
        // cannot happen: the future is already done
      } catch (ExecutionException ex) {
        OlapLoggers.TASK_EVALUATION.error("Task error (+)", ex);
        // ExecutionException is the wrapper of the actual error for execution failure
        reportExecutionExceptionOnExecute(ex);
      } catch (RuntimeException ex) {
        OlapLoggers.TASK_EVALUATION.error("Task error (!)", ex);
        // technically this cannot occurs but keep this code for safety reason..
        reportRuntimeExceptionOnExecute(executionContext, ex);
      }
      // Wakes the submitting thread in waitForAllTasks.
      synchronized (completedFutureLOCK) {
        completedFutureCount++;
        completedFutureLOCK.notifyAll();
      }
    }

    //
    // Running tasks management
    //

    /* Called on task start processing */
    private void registerRunningFuture(OlapThreadPoolContextFutureTask future) {
      synchronized (runningFutures) {
        runningFutures.add(future);
      }
    }

    /* Called on task completion */
    private void unregisterRunningFuture(OlapThreadPoolContextFutureTask future) {
      synchronized (runningFutures) {
        runningFutures.remove(future);
      }
    }

    /* Waits until all submitted tasks completed, then throws the reported exception, if any */
    private void waitForAllTasksAndReportExecutionException() throws CdRuntimeException {
      waitForAllTasks();
      synchronized (runningFutures) {
        if (!runningFutures.isEmpty()) {
          throw new RuntimeException("internal error: inconsistent " + type + " execution (3)");
        }
      }
      // throw the first reported exception; note that there is no way to ensure that this is the actual cause of failure.
      CdRuntimeException actualException = exception.get();
      if (actualException != null) {
        throw actualException;
      }
    }

    /* Waits until all submitted tasks completed */
    private void waitForAllTasks() {
      // number of tasks to be completed
      int target = submittedFutureCount;
      synchronized (completedFutureLOCK) {
        while (completedFutureCount != target) {
          // cancel the runnable if abortion of the list was requested
          if (!willExecuteTask()) {
            cancelRunningFutures();
          }
          try {
            // Interrupts are swallowed on purpose: returning early would leave tasks running
            // against this context.
            completedFutureLOCK.wait();
          } catch (InterruptedException e) {
            // keep waiting for the submitted tasks
          }
        }
      }
    }

    // used when an exception or a cancellation is detected to notify currently running processors to cancel as soon as possible
    private void cancelRunningFutures() {
      synchronized (runningFutures) {
        // Callers invoke this only after willExecuteTask returned false, and the recorded
        // exception is never cleared.
        if (willExecuteTask()) {
          // this should not happen
          throw new RuntimeException("internal error: inconsistent " + type + " execution (4)");
        }
        for (OlapThreadPoolContextFutureTask future : runningFutures) {
          // interrupt running futures which honor the interruption.
          future.cancel(true);
        }
      }
    }

    /* Called on exception caught on task generation */
    public void onNextTaskException(RuntimeException ex) {
      reportRuntimeExceptionOnGenerate(ex);
    }

    /* Invoked on task generation errors */
    private void reportRuntimeExceptionOnGenerate(RuntimeException ex) {
      if (ex instanceof CdRuntimeException) {
        reportResolvedCdRuntimeException(executionContext, (CdRuntimeException) ex);
      } else {
        reportResolvedRuntimeException(executionContext, ex);
      }
    }

    /* Invoked on runnable submission errors */
    private void reportRuntimeExceptionOnSubmit(RuntimeException ex) {
      if (ex instanceof CdRuntimeException) {
        reportResolvedCdRuntimeException(executionContext, (CdRuntimeException) ex);
      } else {
        reportResolvedRuntimeException(executionContext, ex);
      }
    }

    /* Invoked on runnable execution errors */
    private void reportExecutionExceptionOnExecute(ExecutionException ex) {
      // Unwraps nested ExecutionExceptions; a wrapper without a cause passes null to
      // reportResolvedException.
      Throwable cause = ex.getCause();
      while (cause instanceof ExecutionException) {
        cause = cause.getCause();
      }
      if (cause instanceof CdRuntimeException) {
        reportResolvedCdRuntimeException(executionContext, (CdRuntimeException) cause);
      } else if (cause instanceof RuntimeException) {
        reportResolvedRuntimeException(executionContext, (RuntimeException) cause);
      } else {
        // Errors and checked exceptions end up here.
        reportResolvedException(executionContext, cause);
      }
    }

    /* Invoked on runnable execution errors */
    private void reportRuntimeExceptionOnExecute(CTXT executionContext, RuntimeException ex) {
      if (ex instanceof CdRuntimeException) {
        reportResolvedCdRuntimeException(executionContext, (CdRuntimeException) ex);
      } else {
        reportResolvedRuntimeException(executionContext, ex);
      }
    }

    /* Report an exception resulting of the execution of a runnable. Return false if an exception is already reported. */
    protected boolean reportException(CdRuntimeException error) {
      // record the exception only if no other exception is detected
      return exception.compareAndSet(null, error);
    }

    /* Do report an exception resulting of the execution of a runnable */
    protected abstract void reportResolvedException(CTXT context, Throwable error);

    /* Do report an exception resulting of the execution of a runnable */
    protected abstract void reportResolvedRuntimeException(CTXT context, RuntimeException ex);

    /* Do report an exception resulting of the execution of a runnable */
    protected abstract void reportResolvedCdRuntimeException(CTXT context, CdRuntimeException ex);
  }
}
