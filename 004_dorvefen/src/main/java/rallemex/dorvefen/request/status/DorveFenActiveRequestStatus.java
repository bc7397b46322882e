package rallemex.dorvefen.request.status;

import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.request.DorveFenRequestCompletionFuture;
import rallemex.dorvefen.request.task.DorveFenTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

/**
 * The status of a request being processed: besides what is shown it keeps the request, its
 * running tasks (to cancel them) and its timeout.
 */
public class DorveFenActiveRequestStatus extends DorveFenRequestStatus {

  private final DorveFenRequest request;

  /**
   * Filled by onTaskSubmitted and emptied by onTaskDone, so cancel() reaches only the tasks still
   * running.
   */
  private final Map<DorveFenTask, Future<?>> runningTasks = new ConcurrentHashMap<>();

  @Nullable
  private volatile DorveFenRequestCompletionFuture completion;

  /**
   * 0 : no timeout.
   */
  private volatile long timeoutAtMS;

  private volatile boolean cancelledOnTimeout;

  public DorveFenActiveRequestStatus(String sessionUUID, String userName, @Nullable OlapTenant tenant, DorveFenRequest request, @Nullable String printJob) {
    super(sessionUUID, userName, tenant, request, printJob);
    this.request = request;
  }

  public DorveFenRequest getRequest() {
    return request;
  }

  public boolean isCancelling() {
    return request.isCancelling();
  }

  public boolean isCancelledOnTimeout() {
    return cancelledOnTimeout;
  }

  /**
   * Flags the request as cancelling and cancels its running tasks.
   */
  void cancel(boolean onTimeout) {
    // The timeout flag is set before the cancelling flag, so a reader seeing the request as
    // cancelling also sees why.
    if (onTimeout) {
      cancelledOnTimeout = true;
    }
    // The flag is set before the futures are cancelled; together with onTaskSubmitted storing
    // before checking it, a task submitted during a cancel is either cancelled here or there.
    request.setCancelling();
    for (Future<?> future : runningTasks.values()) {
      future.cancel(true);
    }
  }

  void setTimeoutS(int timeoutS) {
    // Seconds are multiplied as a long: 3,000,000 s would overflow an int but gives 3,000,000,000
    // ms here. Zero or less clears the timeout.
    this.timeoutAtMS = timeoutS > 0 ? System.currentTimeMillis() + timeoutS * 1000L : 0;
  }

  boolean isTimeout() {
    // Read once, so a concurrent setTimeoutS cannot give the test and the comparison two different
    // values.
    final long at = timeoutAtMS;
    return at > 0 && System.currentTimeMillis() > at;
  }

  void setCompletion(DorveFenRequestCompletionFuture completion) {
    this.completion = completion;
  }

  /**
   * Put before checking the flag. Otherwise a task submitted while cancel() runs could escape both
   * the flag and the loop over the running tasks.
   */
  void onTaskSubmitted(DorveFenTask task, Future<?> future) {
    runningTasks.put(task, future);
    if (request.isCancelling()) {
      future.cancel(true);
    }
  }

  void onTaskDone(DorveFenTask task) {
    runningTasks.remove(task);
    // Copied to a local so a concurrent setCompletion cannot change it between the null check and
    // the call.
    final DorveFenRequestCompletionFuture completion_ = completion;
    if (completion_ != null) {
      completion_.onTaskDone();
    }
  }
}
