package rallemex.dorvefen.common.executor;

import java.util.concurrent.RunnableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * A task as queued in an OlapThreadPoolExecutorServiceQueue.
 */
public interface IOlapThreadPoolExecutorFutureTask extends RunnableFuture<Void> {

  /**
   * Null when the task has no schema; in the ordered queue such a task is never held back by a
   * freeze.
   */
  @Nullable
  String getSchemaName();

  @Nullable
  String getRequestUUID();
}
