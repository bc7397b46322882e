package rallemex.dorvefen.cluster.master.request;

import rallemex.dorvefen.common.executor.OlapThreadFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every periodS seconds, logs the cancelled requests still running timeoutS seconds after their
 * cancellation (once per request).
 */
public class M_DefaultCancellingRequestManager extends M_CancellingRequestManager {
    private final ScheduledExecutorService executor;
    private final ConcurrentHashMap<String, RequestInfo> cancelledRequests = new ConcurrentHashMap<>();
    private final long timeoutMS;
    private volatile boolean shutdown;

    public M_DefaultCancellingRequestManager(int periodS, int timeoutS) {
        OlapLoggers.REQUEST_CANCELLING_MANAGER.info("[cancelling-request-manager] manager initialized [periodS:" + periodS + "] [timeoutS:" + timeoutS + "]");
        // The multiplication is done in long so large timeouts do not overflow int: a timeoutS of
        // 30 gives 30000 ms.
        this.timeoutMS = timeoutS * 1000L;
        this.shutdown = false;
        // One thread is enough because a fixed-rate task never overlaps itself.
        this.executor = Executors.newScheduledThreadPool(1, new OlapThreadFactory("cancelling-request"));
        // The first check runs after periodS seconds and then every periodS seconds. A periodS of
        // 0 or less makes scheduleAtFixedRate throw IllegalArgumentException.
        this.executor.scheduleAtFixedRate(this::check, periodS, periodS, TimeUnit.SECONDS);
    }

    @Override
    public void shutdownNow() {
        // Set before the executor is stopped, so adds, removes and a running check stop touching
        // the map.
        shutdown = true;
        OlapLoggers.REQUEST_CANCELLING_MANAGER.info("[cancelling-request-manager] shutdown requested");
        executor.shutdownNow();
        OlapLoggers.REQUEST_CANCELLING_MANAGER.info("[cancelling-request-manager] shutdown completed");
    }

    @Override
    public void addCancelledRequest(String clientUUID, String info) {
        if (!shutdown) {
            // putIfAbsent keeps the first entry when a request is cancelled twice, so the timeout
            // counts from the first cancel.
            cancelledRequests.putIfAbsent(clientUUID, new RequestInfo(clientUUID, info));
        }
    }

    @Override
    public void removeRequest(String clientUUID) {
        if (!shutdown) {
            cancelledRequests.remove(clientUUID);
        }
    }

    private void check() {
        try {
            if (shutdown || cancelledRequests.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            // A parallelism threshold of Long.MAX_VALUE keeps the loop in the checker thread.
            // Entries added or removed during the loop may or may not be seen.
            cancelledRequests.forEachValue(Long.MAX_VALUE, request -> {
                // The comparison is strict: with timeoutS 10, a request cancelled 10000 ms ago is
                // not reported, but at 10001 ms it is. A reported request is warned about once and
                // stays in the map until removeRequest.
                if (!request.reported && now - request.cancelledMS > timeoutMS) {
                    request.reported = true;
                    OlapLoggers.REQUEST_CANCELLING_MANAGER.warn("[cancelling-request-manager] request still running ["
                            + (now - request.cancelledMS) + " ms] after its cancellation [" + request.clientUUID + "] [" + request.info + "]");
                }
            });
        } catch (RuntimeException ex) {
            // Caught so the schedule keeps running, because scheduleAtFixedRate drops all later
            // runs once a run throws.
            OlapLoggers.REQUEST_CANCELLING_MANAGER.error("[cancelling-request-manager] unexpected error while monitoring the cancelled requests", ex);
        }
    }

    private static final class RequestInfo {
        final String clientUUID;
        final String info;
        /**
         * Taken when the entry is built, which is at the first addCancelledRequest for the
         * request.
         */
        final long cancelledMS = System.currentTimeMillis();
        /**
         * Volatile because the checker thread sets it; no other thread writes it.
         */
        volatile boolean reported;

        RequestInfo(String clientUUID, String info) {
            this.clientUUID = clientUUID;
            this.info = info;
        }
    }
}
