package rallemex.dorvefen.request.status;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.gvi.GviConstants;
import rallemex.dorvefen.cluster.master.request.M_CancellingRequestManager;
import rallemex.dorvefen.cluster.master.request.M_TimeoutRequestManager;
import rallemex.dorvefen.cluster.node.engine.N_RequestStatusManager;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.request.DorveFenRequestCompletionFuture;
import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.request.request.DorveFenRequestType;
import rallemex.dorvefen.request.task.DorveFenTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the status of the requests being processed (by client UUID) and of the latest completed
 * ones; cancels requests (on demand, on timeout, on shutdown).
 */
public class DorveFenRequestStatusManager implements N_RequestStatusManager {

  private static final Logger LOGGER = Logger.getLogger("dorveFen.request.status");

  /**
   * How many completed requests are kept.
   */
  private static final int HISTORY_SIZE = 256;

  /**
   * Detail name of a load request giving the schema definition (factory) file.
   */
  public static final String SCHEMA_DEF_FACTORY_DETAIL = "schemaDefFactory";

  /**
   * The errors of the latest request on a schema definition (factory) file.
   */
  public static class LatestErrors {
    private final String requestUUID;
    private final Date date;
    private final List<OlapContextualError> errors;

    public LatestErrors(String requestUUID, Date date, List<OlapContextualError> errors) {
      this.requestUUID = requestUUID;
      this.date = date;
      this.errors = errors;
    }

    public String getRequestUUID() {
      return requestUUID;
    }

    public Date getDate() {
      return date;
    }

    public List<OlapContextualError> getErrors() {
      return errors;
    }

    public List<String> asMessages(rallemex.common.babylon.CdBabylonService babylon) {
      final List<String> messages = new ArrayList<>(errors.size());
      for (OlapContextualError error : errors) {
        messages.add(error.asFullMessage(babylon));
      }
      return messages;
    }
  }

  private final M_CancellingRequestManager cancellingRequestManager;

  private final M_TimeoutRequestManager timeoutRequestManager;

  private final Map<String, DorveFenActiveRequestStatus> actives = new ConcurrentHashMap<>();

  /**
   * Newest first, at most HISTORY_SIZE entries. Guarded by synchronizing on the deque, which is
   * not thread-safe.
   */
  private final Deque<DorveFenRequestStatus> history = new ArrayDeque<>();

  /**
   * Keyed by the absolute path of the schema definition factory file, so different spellings of
   * one file share an entry.
   */
  private final Map<String, LatestErrors> latestErrors = new ConcurrentHashMap<>();

  private volatile boolean shutdown;

  public DorveFenRequestStatusManager(M_CancellingRequestManager cancellingRequestManager, M_TimeoutRequestManager timeoutRequestManager) {
    this.cancellingRequestManager = cancellingRequestManager;
    this.timeoutRequestManager = timeoutRequestManager;
    // The manager registers itself, so the timeout manager can call back into it.
    this.timeoutRequestManager.attach(this);
  }

  // request life cycle

  public void onRequestReceived(String sessionUUID, String userName, @Nullable OlapTenant tenant, DorveFenRequest request, @Nullable String printJob) {
    final DorveFenActiveRequestStatus status = new DorveFenActiveRequestStatus(sessionUUID, userName, tenant, request, printJob);
    // The status is put before the shutdown flag is read. Either onShutdownStarted sees it in the
    // map or this call sees the flag, so no request received during shutdown escapes cancellation.
    actives.put(request.getClientUUID(), status);
    if (shutdown) {
      status.cancel(false);
    }
  }

  public void onRequestProcessingStarted(DorveFenRequest request) {
    timeoutRequestManager.addRequest(request);
  }

  public DorveFenRequestCompletionFuture onRequestTasksGenerated(DorveFenRequest request, List<? extends DorveFenTask> tasks) {
    // The completion counts the tasks generated. Without an active status (unknown UUID) the
    // tasks' completions are not reported to it.
    final DorveFenRequestCompletionFuture completion = new DorveFenRequestCompletionFuture(tasks.size());
    final DorveFenActiveRequestStatus status = actives.get(request.getClientUUID());
    if (status != null) {
      status.setCompletion(completion);
    }
    return completion;
  }

  public void onRequestTaskSubmitted(DorveFenTask task, Future<?> future) {
    // Tasks of a request no longer active are neither tracked nor cancelled.
    final DorveFenActiveRequestStatus status = actives.get(task.getRequest().getClientUUID());
    if (status != null) {
      status.onTaskSubmitted(task, future);
    }
  }

  public void onRequestTaskDone(DorveFenTask task) {
    final DorveFenActiveRequestStatus status = actives.get(task.getRequest().getClientUUID());
    if (status != null) {
      status.onTaskDone(task);
    }
  }

  public DorveFenRequestStateEx onRequestProcessingCompleted(String sessionUUID, DorveFenRequest request, @Nullable DorveFenRequestReply reply) {
    final String uuid = request.getClientUUID();
    // The request is removed from the timeout manager and from the actives first; from here on
    // cancel and timeout calls no longer find it.
    timeoutRequestManager.removeRequest(uuid);
    final DorveFenActiveRequestStatus status = actives.remove(uuid);

    final DorveFenRequestStateEx state;
    // A cancellation takes precedence over errors: a cancelled request with errors is still
    // CANCELLED. Without a status the cancellation is never counted as a timeout.
    if (request.isCancelling()) {
      final boolean onTimeout = status != null && status.isCancelledOnTimeout();
      state = new DorveFenRequestStateEx(DorveFenRequestStateEx.State.CANCELLED, onTimeout, onTimeout ? "timeout" : null);
    } else if ((reply != null && reply.getException() != null) || (status != null && status.hasErrors())) {
      state = new DorveFenRequestStateEx(DorveFenRequestStateEx.State.ON_ERROR, false, null);
    } else {
      state = new DorveFenRequestStateEx(DorveFenRequestStateEx.State.COMPLETED, false, null);
    }

    // Without a status, i.e. a request never received or already completed, the state is returned
    // but nothing is recorded.
    if (status != null) {
      status.onCompleted(state);
      final String factory = status.getDetails().get(SCHEMA_DEF_FACTORY_DETAIL);
      if (factory != null) {
        // Errors replace the previous entry of the factory file. Only a COMPLETED request clears
        // it. A cancelled request, or one failing only with a reply exception, leaves the previous
        // entry as it was.
        if (status.hasErrors()) {
          latestErrors.put(new File(factory).getAbsolutePath(), new LatestErrors(uuid, new Date(), status.getErrors()));
        } else if (state.state == DorveFenRequestStateEx.State.COMPLETED) {
          latestErrors.remove(new File(factory).getAbsolutePath());
        }
      }
      synchronized (history) {
        history.addFirst(status);
        // With 256 kept, the 257th completed request drops the oldest one.
        while (history.size() > HISTORY_SIZE) {
          history.removeLast();
        }
      }
    }
    return state;
  }

  /**
   * Every active request is cancelled as are the ones received from now on.
   */
  public void onShutdownStarted() {
    // The flag is set before the loop; together with onRequestReceived this cancels requests
    // received concurrently too.
    shutdown = true;
    for (DorveFenActiveRequestStatus status : actives.values()) {
      status.cancel(false);
    }
  }

  // details, progress and errors

  public void onRequestDetailAdded(String requestUUID, String name, String value) {
    // Details of a request no longer active are dropped.
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    if (status != null) {
      status.addDetail(name, value);
    }
  }

  /**
   * The request (e.g. a print request) started the printing job.
   */
  public void onRequestPrintingJobAdded(String requestUUID, String printJobUUID) {
    onRequestDetailAdded(requestUUID, "printJob", printJobUUID);
  }

  @Override
  public void onRequestProgress(String requestUUID, String key, Serializable... args) {
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    if (status != null) {
      // Translated now through the logging translation service, so the stored message does not
      // follow a later change of language.
      status.setProgress(CdLoggingBabylonService.INSTANCE.translate(key, args));
    }
  }

  @Override
  public void onRequestProgressPhase(String requestUUID, String key, Serializable... args) {
    onRequestProgress(requestUUID, key, args);
    // Checked first to skip the second translation when debug logging is off.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("[request] " + requestUUID + " phase " + CdLoggingBabylonService.INSTANCE.translate(key, args));
    }
  }

  public void onRequestError(String requestUUID, OlapContextualError error) {
    onRequestErrors(requestUUID, Collections.singletonList(error));
  }

  public void onRequestBackupError(String requestUUID, OlapContextualError error) {
    onRequestError(requestUUID, error);
  }

  public void onRequestErrors(String requestUUID, List<? extends OlapContextualError> errors) {
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    if (status != null) {
      status.addErrors(errors);
    } else if (LOGGER.isInfoEnabled()) {
      for (OlapContextualError error : errors) {
        LOGGER.info("[request] " + requestUUID + " (not active) error : " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
      }
    }
  }

  // timeout and cancellation

  /**
   * False when the request is not active (or the timeout is not positive).
   */
  public boolean setRequestTimeout(String requestUUID, int timeoutS) {
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    // A non-positive timeout never clears an existing one here, although setTimeoutS alone would
    // clear it.
    if (status == null || timeoutS <= 0) {
      return false;
    }
    status.setTimeoutS(timeoutS);
    return true;
  }

  public boolean isRequestTimeout(String requestUUID) {
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    return status != null && status.isTimeout();
  }

  public boolean isRequestCancelling(String requestUUID) {
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    return status != null && status.isCancelling();
  }

  public void cancelRequestOnTimeout(String requestUUID) {
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    if (status != null) {
      LOGGER.info("[request] " + requestUUID + " cancelled on timeout");
      // Unlike cancelRequest, this flags the cancellation as a timeout, so the completed state is
      // CANCELLED with "timeout".
      status.cancel(true);
    }
  }

  /**
   * False when the request is not active.
   */
  public boolean cancelRequest(String requestUUID) {
    final DorveFenActiveRequestStatus status = actives.get(requestUUID);
    if (status == null) {
      return false;
    }
    LOGGER.info("[request] " + requestUUID + " cancelled");
    status.cancel(false);
    return true;
  }

  /**
   * Cancels the GVI requests of the session sent from the window (and widget, if given) before
   * the timestamp; the cancelling request itself is left alone.
   */
  public void cancelGviRequests(@Nullable String clientUUID, String sessionUUID, long timestamp, String windowUid, @Nullable String widgetUid) {
    cancelGviRequests(clientUUID, sessionUUID, timestamp, windowUid, widgetUid, false);
  }

  /**
   * A new request of a widget cancels the previous ones of the same widget (unless they asked for
   * no auto-cancel).
   */
  public void autoCancelGviRequests(@Nullable String clientUUID, String sessionUUID, long timestamp, String windowUid, String widgetUid) {
    cancelGviRequests(clientUUID, sessionUUID, timestamp, windowUid, widgetUid, true);
  }

  private void cancelGviRequests(@Nullable String clientUUID, String sessionUUID, long timestamp, String windowUid, @Nullable String widgetUid, boolean auto) {
    // Iterating the concurrent map sees requests added or removed meanwhile, or not, without
    // failing.
    for (DorveFenActiveRequestStatus status : actives.values()) {
      final DorveFenRequest request = status.getRequest();
      // Skipped: the cancelling request itself (clientUUID may be null, then nothing is skipped
      // this way), other cancel requests, and requests of other sessions.
      if (request.getClientUUID().equals(clientUUID)
          || request.getRequestType() == DorveFenRequestType.GVI_CANCEL_ACTIVE_REQUESTS
          || !sessionUUID.equals(status.getSessionUUID())) {
        continue;
      }
      if (!windowUid.equals(request.getProperty(GviConstants.Param.windowUId.name()))) {
        continue;
      }
      // Without a widget, every request of the window is a candidate.
      if (widgetUid != null && !widgetUid.equals(request.getProperty(GviConstants.Param.widgetUId.name()))) {
        continue;
      }
      final Long requestTimestamp = request.getLongProperty(GviConstants.Param.timestamp.name());
      // Only requests sent at or before the timestamp are cancelled. Requests without a timestamp
      // are never cancelled here.
      if (requestTimestamp == null || requestTimestamp > timestamp) {
        continue;
      }
      // Auto-cancel also keeps requests sent with the same timestamp as the new one, and requests
      // asking for no auto-cancel.
      if (auto && (Objects.equals(request.getLongProperty(GviConstants.Param.timestamp.name()), timestamp)
          || Boolean.TRUE.equals(request.getBooleanProperty(GviConstants.Param.noAutoCancel.name())))) {
        continue;
      }
      LOGGER.info("[request] " + request.getClientUUID() + " cancelled (" + (auto ? "auto-" : "") + "cancel from window [" + windowUid + "])");
      status.cancel(false);
    }
  }

  // queries

  @Override
  @Nullable
  public DorveFenActiveRequestStatus getActiveRequestStatus_(String requestUUID) {
    return actives.get(requestUUID);
  }

  /**
   * The status of an active or recently completed request, null when unknown.
   */
  @Nullable
  public DorveFenRequestStatus getRequestStatus(String requestUUID) {
    // Active requests are looked up first, then the history from newest to oldest, so the most
    // recent status of a UUID wins.
    final DorveFenRequestStatus active = actives.get(requestUUID);
    if (active != null) {
      return active;
    }
    synchronized (history) {
      for (DorveFenRequestStatus status : history) {
        if (status.getRequestUUID().equals(requestUUID)) {
          return status;
        }
      }
    }
    return null;
  }

  public List<DorveFenRequestStatus> getAllActiveRequestStatus() {
    // A snapshot list; the statuses in it are live and keep changing.
    return new ArrayList<>(actives.values());
  }

  public List<DorveFenRequestStatus> getAllCompletedRequestStatus() {
    synchronized (history) {
      return new ArrayList<>(history);
    }
  }

  public List<DorveFenRequestStatus> getAllActiveLoadingSchemaRequestStatus(@Nullable OlapTenant tenant) {
    final String tenantName = tenant != null ? tenant.getName() : null;
    final List<DorveFenRequestStatus> loading = new ArrayList<>();
    for (DorveFenActiveRequestStatus status : actives.values()) {
      // Tenants are compared by name. A null tenant matches only statuses without a tenant.
      final String statusTenant = status.getTenant() != null ? status.getTenant().getName() : null;
      if (status.isLoadSchema() && Objects.equals(tenantName, statusTenant)) {
        loading.add(status);
      }
    }
    return loading;
  }

  @Nullable
  public LatestErrors getLatestErrorsForSchemaDefFactory(File factoryFile) {
    return latestErrors.get(factoryFile.getAbsolutePath());
  }
}
