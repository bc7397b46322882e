package rallemex.dorvefen.request.request;

import rallemex.dorvefen.request.OlapServerCancelledRequestException;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A request processed by the server, as seen by the request status manager. The thread running a
 * task of the request knows it (see setCurrent), so deep code can check for its cancellation
 * (assertNotCancelled).
 */
public abstract class DorveFenRequest {

  /**
   * Per thread: a task thread must set it at start and clear it at the end. Otherwise a pooled
   * thread keeps the previous request and its cancellation state.
   */
  private static final ThreadLocal<DorveFenRequest> CURRENT = new ThreadLocal<>();

  private final OlapRequestId requestId;

  /**
   * Volatile so a cancel set by one thread is seen by the task threads calling assertNotCancelled.
   */
  private volatile boolean cancelling;

  protected DorveFenRequest(OlapRequestId requestId) {
    this.requestId = requestId;
  }

  /**
   * Sets the request the current thread works for (null to clear it).
   */
  public static void setCurrent(@Nullable DorveFenRequest request) {
    if (request == null) {
      // remove drops the thread's entry entirely.
      CURRENT.remove();
    } else {
      CURRENT.set(request);
    }
  }

  @Nullable
  public static DorveFenRequest getCurrent() {
    return CURRENT.get();
  }

  /**
   * Throws an OlapServerCancelledRequestException when the request of the current thread (if any)
   * is being cancelled.
   */
  public static void assertNotCancelled(@Nullable String what) {
    final DorveFenRequest request = CURRENT.get();
    // Without a current request nothing is checked, so code running outside a request never throws
    // here.
    if (request != null && request.isCancelling()) {
      throw new OlapServerCancelledRequestException("request [" + request.getClientUUID() + "] cancelled" + (what != null ? " (" + what + ")" : ""));
    }
  }

  public OlapRequestId getRequestId() {
    return requestId;
  }

  public String getClientUUID() {
    return requestId.getClientUUID();
  }

  public boolean isCancelling() {
    return cancelling;
  }

  public void setCancelling() {
    // One-way: nothing sets it back to false.
    this.cancelling = true;
  }

  public DorveFenRequestType getRequestType() {
    // Defaults: type OTHER, and no chatty setting, verbosity, print job, tracking info or
    // properties. Subclasses override what they carry.
    return DorveFenRequestType.OTHER;
  }

  @Nullable
  public OlapChattyRequest isChattyRequest() {
    return null;
  }

  @Nullable
  public OlapRequestVerbosity getVerbosity() {
    return null;
  }

  @Nullable
  public String getPrintJobUUID() {
    return null;
  }

  @Nullable
  public String getTrackingInfo() {
    return null;
  }

  @Nullable
  public Boolean getBooleanProperty(String name) {
    return null;
  }

  @Nullable
  public Long getLongProperty(String name) {
    return null;
  }

  @Nullable
  public String getProperty(String name) {
    return null;
  }

  /**
   * The schema the request works on, if any.
   */
  @Nullable
  public abstract String getSchema();

  /**
   * The MDX shown when the request is cancelled, if any.
   */
  @Nullable
  public abstract String getMdxForCancelReport();

  /**
   * Whether the request is cancelled once its timeout is over even without MDX.
   */
  public boolean isMonitoredForTimeout() {
    return false;
  }

  public boolean isLoadSchema() {
    // Only the LOAD kind marks a schema load.
    return getKind() == DorveFenRequestKind.LOAD;
  }

  /**
   * Whether the request is listed in the monitoring.
   */
  public abstract boolean isUiMonitored();

  public abstract DorveFenRequestCategory getCategory();

  public abstract DorveFenRequestKind getKind();

  public abstract String getInternalTypeName();

  public abstract String getUserFriendlyTypeName();

  public abstract Logger getLogger();

  public abstract String getLoggerInfo();
}
