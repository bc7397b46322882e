package rallemex.dorvefen.common.executor;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

/**
 * The factoring routine to execute a task.
 *
 */
public abstract class OlapThreadPoolExecutorTaskExecutor {

  /**
   * Executes the task; runtime exceptions are logged and rethrown.
   *
   */
  public static void execute(IOlapThreadPoolExecutorTask task) {
    // Logs and rethrows so the surrounding future still records the failure for the executing
    // context.
    try {
      task.execute();
    } catch (RuntimeException ex) {
      OlapLoggers.TASK_EVALUATION.error("Task error", ex);
      throw ex;
    }
  }
}
