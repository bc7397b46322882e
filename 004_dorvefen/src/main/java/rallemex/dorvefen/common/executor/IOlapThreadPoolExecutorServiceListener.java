package rallemex.dorvefen.common.executor;

/**
 * Follows the processing of a task list (see OlapThreadPoolExecutorService.processTasks).
 */
public interface IOlapThreadPoolExecutorServiceListener {

  /**
   * Does nothing.
   */
  IOlapThreadPoolExecutorServiceListener EMPTY_LISTENER = new OlapThreadPoolExecutorServiceListenerAdapter();

  void onProcessTasksStarted();

  void onWaitingForTaskProcessingCompletion(int taskCount);

  void onWaitingForTaskProcessingCompleted();

  void onProcessTasksCompleted();

  void onNextTaskException(RuntimeException ex);
}
