package rallemex.dorvefen.cluster.master.local.engine;

import rallemex.dorvefen.cluster.node.engine.N_RequestStatusManager;
import rallemex.dorvefen.request.status.DorveFenActiveRequestStatus;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * The node of the local cluster reads and reports the status of the requests straight to the
 * master's request status manager.
 */
public class M_LocalNodeRequestStatusManager implements N_RequestStatusManager {

    private final DorveFenRequestStatusManager requestStatusManager;

    public M_LocalNodeRequestStatusManager(DorveFenRequestStatusManager requestStatusManager) {
        this.requestStatusManager = requestStatusManager;
    }

    @Override
    @Nullable
    public DorveFenActiveRequestStatus getActiveRequestStatus_(String requestId) {
        // Null when the master holds no active status for the request; N_AbstractContext then
        // treats the request as not cancelling.
        return requestStatusManager.getActiveRequestStatus_(requestId);
    }

    @Override
    public void onRequestProgress(String requestId, String key, Serializable... args) {
        // Reported straight to the master's manager in the calling thread, with nothing queued in
        // between.
        requestStatusManager.onRequestProgress(requestId, key, args);
    }

    @Override
    public void onRequestProgressPhase(String requestId, String key, Serializable... args) {
        // Same as progress: a direct call to the master's manager.
        requestStatusManager.onRequestProgressPhase(requestId, key, args);
    }
}
