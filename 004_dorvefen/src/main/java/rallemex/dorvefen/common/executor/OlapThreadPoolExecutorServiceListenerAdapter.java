/*
 * No-op listener callbacks, so a listener passed to processTasks can override only the events it
 * needs.
 */
package rallemex.dorvefen.common.executor;

public class OlapThreadPoolExecutorServiceListenerAdapter implements IOlapThreadPoolExecutorServiceListener {
  @Override
  public void onProcessTasksStarted() {
  }

  @Override
  public void onWaitingForTaskProcessingCompletion(int taskCount) {
  }

  @Override
  public void onWaitingForTaskProcessingCompleted() {
  }

  @Override
  public void onProcessTasksCompleted() {
  }

  /**
   * Runs when the task factory's next() throws, before generation stops.
   */
  @Override
  public void onNextTaskException(RuntimeException ex) {
  }
}
