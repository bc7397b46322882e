package rallemex.dorvefen.request.request;

import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import org.jetbrains.annotations.Nullable;

/**
 * What the tasks of a request produce: a response or the exception that stopped them.
 */
public abstract class DorveFenRequestReply {

  @Nullable
  private volatile Exception exception;

  @Nullable
  public Exception getException() {
    // The first exception recorded, null while every task has succeeded.
    return exception;
  }

  /**
   * Keeps the first exception only.
   */
  public void onException(Exception exception) {
    // Check-then-set, so a later exception, often a consequence of the first one such as a
    // cancellation, never hides the cause.
    if (this.exception == null) {
      this.exception = exception;
    }
  }

  /**
   * The base class records the unexpected exception like any other and does not use the status
   * manager.
   */
  public void onRequestUnexpectedException(DorveFenRequestStatusManager statusManager, RuntimeException unexpected) {
    onException(unexpected);
  }

  public abstract boolean hasResponse();

  /**
   * Frees what the reply holds when its response is not sent.
   */
  public void release() {
  }
}
