package rallemex.dorvefen.request.log;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Follows the steps of the requests being processed (debug logger "dorveFen.request.tracker"):
 * each step is logged and the requests in progress are kept with the step they are in.
 */
public final class OlapRequestTracker {

  /**
   * A step is logged only when this logger is at debug and OlapLoggers.isDebugEnabled allows it
   * for the request.
   */
  private static final Logger LOGGER = Logger.getLogger("dorveFen.request.tracker");

  /**
   * Request id -> current step.
   */
  private static final Map<Long, String> ACTIVES = new ConcurrentHashMap<>();

  private OlapRequestTracker() {
  }

  /**
   * Request id -> current step, for the requests in progress.
   */
  public static Map<Long, String> getActiveRequests() {
    // A snapshot: later steps do not change the returned map, which is immutable.
    return Map.copyOf(ACTIVES);
  }

  private static void step(OlapRequestInfo requestInfo, String step) {
    // Replaces the previous step, so only the latest one is kept. It is recorded even when logging
    // is off.
    ACTIVES.put(requestInfo.getRequestId().getId(), step);
    if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
      LOGGER.debug("[request] " + requestInfo + " " + step);
    }
  }

  private static void done(OlapRequestInfo requestInfo, String step) {
    // Ends the tracking of the request; a step after this puts it back among the active ones.
    ACTIVES.remove(requestInfo.getRequestId().getId());
    if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
      LOGGER.debug("[request] " + requestInfo + " " + step);
    }
  }

  public static void onServletStarted(OlapRequestInfo requestInfo) {
    step(requestInfo, "servlet started");
  }

  public static void onServletDone(OlapRequestInfo requestInfo) {
    // Servlet done is one of the two calls that remove a request from the active ones.
    done(requestInfo, "servlet done");
  }

  public static void onRequestProcessStarted(String sessionId, OlapRequestInfo requestInfo, @Nullable String trackingInfo) {
    step(requestInfo, "process started [session:" + sessionId + "]" + (trackingInfo != null ? " " + trackingInfo : ""));
  }

  public static void onRequestProcessDone(OlapRequestInfo requestInfo) {
    // A step, not done: the request stays active until the servlet is done.
    step(requestInfo, "process done");
  }

  public static void onSubmitTasksStarted(OlapRequestInfo requestInfo, Object taskExecutor, int taskCount) {
    step(requestInfo, "submit " + taskCount + " task(s) started [" + taskExecutor + "]");
  }

  public static void onSubmitTasksDone(OlapRequestInfo requestInfo, Object taskExecutor) {
    step(requestInfo, "submit tasks done [" + taskExecutor + "]");
  }

  public static void onInternalSubmitStarted(OlapRequestInfo requestInfo) {
    step(requestInfo, "internal submit started");
  }

  public static void onInternalSubmitDone(OlapRequestInfo requestInfo) {
    // The other call that removes the request from the active ones.
    done(requestInfo, "internal submit done");
  }

  public static void onInternalFired(OlapRequestInfo requestInfo) {
    // Logged only; the request's current step is left as it was.
    if (LOGGER.isDebugEnabled() && OlapLoggers.isDebugEnabled(requestInfo)) {
      LOGGER.debug("[request] " + requestInfo + " internal fired");
    }
  }

  public static void onBatchStarted(OlapRequestId requestId, OlapRequestId parentRequestId) {
    // Keyed by the batch's own id, not the parent's, so the parent keeps its own step.
    ACTIVES.put(requestId.getId(), "batch started [parent:" + parentRequestId + "]");
    // No OlapRequestInfo here, so the per-request OlapLoggers check is skipped.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[request] " + requestId + " batch started [parent:" + parentRequestId + "]");
    }
  }

  public static void onBatchDone(OlapRequestId requestId) {
    ACTIVES.remove(requestId.getId());
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[request] " + requestId + " batch done");
    }
  }

  public static void onRequestWithTimeout(OlapEngineRequestContext requestContext, int timeoutS) {
    // Only logged, keyed by client UUID; the active steps are not changed.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[request] " + requestContext.getRequestClientUUID() + " timeout set to " + timeoutS + "s");
    }
  }

  public static void onLoadSchemaAcquireTokenStarted(OlapRequestInfo requestInfo, Semaphore semaphore, String schema) {
    // availablePermits is read when the message is built, so it is only a snapshot under
    // concurrency.
    step(requestInfo, "load schema [" + schema + "] acquire token started (available:" + semaphore.availablePermits() + ")");
  }

  public static void onLoadSchemaAcquireTokenDone(OlapRequestInfo requestInfo, Semaphore semaphore, String schema) {
    step(requestInfo, "load schema [" + schema + "] acquire token done (available:" + semaphore.availablePermits() + ")");
  }

  public static void onLoadSchemaReleaseTokenStarted(OlapRequestInfo requestInfo, Semaphore semaphore, String schema) {
    step(requestInfo, "load schema [" + schema + "] release token started (available:" + semaphore.availablePermits() + ")");
  }

  public static void onLoadSchemaReleaseTokenDone(OlapRequestInfo requestInfo, Semaphore semaphore, String schema) {
    step(requestInfo, "load schema [" + schema + "] release token done (available:" + semaphore.availablePermits() + ")");
  }
}
