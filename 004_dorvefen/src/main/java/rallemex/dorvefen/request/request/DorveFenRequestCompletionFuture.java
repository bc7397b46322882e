package rallemex.dorvefen.request.request;

import java.util.concurrent.CountDownLatch;

/**
 * Completed once every task of a request is done.
 */
public class DorveFenRequestCompletionFuture {

  private final CountDownLatch latch;

  public DorveFenRequestCompletionFuture(int taskCount) {
    // taskCount must equal the number of onTaskDone calls: fewer calls leave waiters blocked, and
    // zero is done at once.
    this.latch = new CountDownLatch(taskCount);
  }

  public void onTaskDone() {
    latch.countDown();
  }

  public boolean isDone() {
    return latch.getCount() == 0;
  }

  public void waitForAllTasksCompletion() {
    try {
      latch.await();
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before throwing so callers further up still see it.
      Thread.currentThread().interrupt();
      throw new RuntimeException("interrupted while waiting for the request tasks", ex);
    }
  }
}
