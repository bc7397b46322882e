package rallemex.dorvefen.cluster.node.context;

import rallemex.dorvefen.cluster.node.engine.N_RequestStatusManager;
import rallemex.dorvefen.request.status.DorveFenActiveRequestStatus;

/**
 * Node-side context of a client request: cancelling follows the request status.
 */
public abstract class N_AbstractContext implements N_CancellingContext {

    protected N_ApplicationContext appContext;

    protected final String clientUUID;

    protected N_AbstractContext(N_ApplicationContext appContext, String clientUUID) {
        this.appContext = appContext;
        this.clientUUID = clientUUID;
    }

    public String getClientUUID() {
        return clientUUID;
    }

    @Override
    public boolean isCancelling() {
        N_RequestStatusManager statusManager = appContext.getRequestStatusManager();
        DorveFenActiveRequestStatus status = statusManager.getActiveRequestStatus_(clientUUID);
        // A request with no active status, whether finished or unknown, counts as not cancelling.
        return status != null && status.isCancelling();
    }
}
