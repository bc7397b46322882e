package rallemex.dorvefen.common.executor;

import org.jetbrains.annotations.Nullable;

/**
 * Generates the tasks of a task list, one at a time, as the executor has room for them.
 */
public interface IOlapThreadPoolExecutorTaskFactory {

  OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy();

  void init();

  /**
   * The next task, null once there is no more.
   */
  @Nullable
  IOlapThreadPoolExecutorTask next();

  void done();
}
