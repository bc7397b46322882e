package rallemex.dorvefen.common.executor;

import org.jetbrains.annotations.Nullable;

/**
 * One task of a task list processed by an OlapThreadPoolExecutorService.
 */
public interface IOlapThreadPoolExecutorTask {

  void execute();

  /**
   * The schema the task works on (tasks of a frozen schema wait), null if none.
   */
  @Nullable
  default String getSchemaName() {
    // With the default null, a frozen schema never holds the task back in the ordered queue.
    return null;
  }

  /**
   * The request the task works for, null if unknown.
   */
  @Nullable
  default String getRequestUUID() {
    // With the default null, the task never matches the request that froze its schema, so it waits
    // during any freeze of that schema.
    return null;
  }
}
