/*
 * Tracks in-flight requests by client UUID. A single-thread scheduled executor periodically asks
 * the attached status manager whether each request has timed out, and cancels and drops the ones
 * that have. addRequest and removeRequest change the shared concurrent map from caller threads,
 * while the periodic task reads it and prunes it. Once shutdownNow sets the volatile flag, adds
 * and removes are ignored and the executor is stopped.
 */
package rallemex.dorvefen.cluster.master.request;

import rallemex.dorvefen.common.executor.OlapThreadFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class M_DefaultTimeoutRequestManager extends M_TimeoutRequestManager {
	private final ScheduledExecutorService executor;
	/**
	 * Keyed by client UUID, so a second add with the same UUID replaces the earlier entry.
	 */
	private final ConcurrentHashMap<String, RequestInfo> activeRequests = new ConcurrentHashMap<>();
	/**
	 * Volatile so that caller threads and the monitoring thread see the flag set by shutdownNow
	 * without locking.
	 */
	private volatile boolean shutdown;

	public M_DefaultTimeoutRequestManager(int periodS) {
		OlapLoggers.REQUEST_TIMEOUT_MANAGER.info("[timeout-request-manager] manager initialized [periodS:" + periodS + "]");
		shutdown = false;
		executor = Executors.newScheduledThreadPool(1, new OlapThreadFactory("timeout-request"));
		// The first check runs at once and then every periodS seconds; a periodS of zero or less
		// makes scheduleAtFixedRate throw IllegalArgumentException.
		executor.scheduleAtFixedRate(new TimeRequestLogic(), 0, periodS, TimeUnit.SECONDS);
	}

	@Override
	public void shutdownNow() {
		// Set before the executor is stopped, so that concurrent adds and removes become no-ops
		// first.
		shutdown = true;
		OlapLoggers.REQUEST_TIMEOUT_MANAGER.info("[timeout-request-manager] shutdown requested");
		executor.shutdownNow();
		OlapLoggers.REQUEST_TIMEOUT_MANAGER.info("[timeout-request-manager] shutdown completed");
	}

	@Override
	public void addRequest(DorveFenRequest request) {
		if (shutdown) {
			return;
		}
		try {
			String mdx = request.getMdxForCancelReport();
			// A request is tracked only if it has a cancel-report MDX or is flagged for timeout
			// monitoring; any other request is never checked.
			if (mdx != null || request.isMonitoredForTimeout()) {
				String requestInfo = mdx != null ? mdx : "<not-available>";
				// Each entry captures the status manager current at this moment, so attach must
				// have been called before requests are added.
				activeRequests.put(request.getClientUUID(), new RequestInfo(requestStatusManager, request.getClientUUID(), requestInfo));
			}
		} catch (RuntimeException ex) {
			OlapRequestId requestId = request.getRequestId();
			OlapLoggers.REQUEST_TIMEOUT_MANAGER.error("[timeout-request-manager] unexpected error while adding the request [" + request.getInternalTypeName() + "] [" + requestId.getId() + "] [" + request.getClientUUID() + "]", ex);
		}
	}

	@Override
	public void removeRequest(String requestUuid) {
		if (shutdown) {
			return;
		}
		try {
			activeRequests.remove(requestUuid);
		} catch (RuntimeException ex) {
			OlapLoggers.REQUEST_TIMEOUT_MANAGER.error("[timeout-request-manager] unexpected error while removing the request [" + requestUuid + "]", ex);
		}
	}

	private static class RequestInfo {
		final DorveFenRequestStatusManager requestStatusManager;
		final String requestUUID;
		final String mdx;

		RequestInfo(DorveFenRequestStatusManager requestStatusManager, String requestUUID, String mdx) {
			this.requestStatusManager = requestStatusManager;
			this.requestUUID = requestUUID;
			this.mdx = mdx;
		}

		boolean isTimeout() {
			boolean timeout = requestStatusManager.isRequestTimeout(requestUUID);
			return timeout;
		}

		void cancel() {
			requestStatusManager.cancelRequestOnTimeout(requestUUID);
		}
	}

	private class TimeRequestLogic implements Runnable {
		@Override
		public void run() {
			// Catching here keeps the periodic schedule alive, because a scheduled executor stops
			// repeating a task whose run throws.
			try {
				if (OlapLoggers.REQUEST_TIMEOUT_MANAGER.isDebugEnabled()) {
					int activeCount = activeRequests.size();
					OlapLoggers.REQUEST_TIMEOUT_MANAGER.debug("[timeout-request-manager] monitoring MDX requests [running:" + activeCount + "]");
				} else if (OlapLoggers.REQUEST_TIMEOUT_MANAGER.isInfoEnabled()) {
					int activeCount = activeRequests.size();
					if (activeCount > 0) {
						OlapLoggers.REQUEST_TIMEOUT_MANAGER.info("[timeout-request-manager] monitoring MDX requests [running:" + activeCount + "]");
					}
				}
				if (shutdown || activeRequests.isEmpty()) {
					return;
				}
				// A parallelism threshold of Long.MAX_VALUE makes the traversal run sequentially
				// on this thread, and ConcurrentHashMap allows entries to be removed during it.
				activeRequests.forEachValue(Long.MAX_VALUE, request -> {
					if (request.isTimeout()) {
						if (OlapLoggers.REQUEST_TIMEOUT_MANAGER.isInfoEnabled()) {
							OlapLoggers.REQUEST_TIMEOUT_MANAGER.info("[timeout-request-manager] request timeout [" + request.requestUUID + "] cancelling the request");
						}
						request.cancel();
						activeRequests.remove(request.requestUUID);
					}
				});
			} catch (RuntimeException ex) {
				OlapLoggers.REQUEST_TIMEOUT_MANAGER.error("[timeout-request-manager] unexpected error while monitoring MDX requests", ex);
			}
		}
	}
}
