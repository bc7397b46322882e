package rallemex.dorvefen.common.executor;

import java.util.concurrent.FutureTask;

import org.jetbrains.annotations.Nullable;

/**
 * A task submitted to an OlapThreadPoolExecutorService, bound to the context of its task list.
 */
public class OlapThreadPoolContextFutureTask extends FutureTask<Void> implements IOlapThreadPoolExecutorFutureTask {

  /**
   * Package-private so the executor service can reach the context of the task's list.
   */
  final OlapThreadPoolExecutorService.ExecutingContext executingContext;

  private final IOlapThreadPoolExecutorTask task;

  public OlapThreadPoolContextFutureTask(OlapThreadPoolExecutorService.ExecutingContext executingContext, IOlapThreadPoolExecutorTask task) {
    // Runs through OlapThreadPoolExecutorTaskExecutor rather than task.execute directly; the Void
    // result is always null.
    super(() -> OlapThreadPoolExecutorTaskExecutor.execute(task), null);
    this.executingContext = executingContext;
    this.task = task;
  }

  public IOlapThreadPoolExecutorTask getTask() {
    return task;
  }

  public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
    return executingContext.getSchedulingPolicy();
  }

  @Override
  @Nullable
  public String getSchemaName() {
    // Taken from the wrapped task, so the queue's freeze checks see the task's own schema and
    // request.
    return task.getSchemaName();
  }

  @Override
  @Nullable
  public String getRequestUUID() {
    return task.getRequestUUID();
  }

  @Override
  public String toString() {
    return executingContext.getType() + " task " + task;
  }
}
