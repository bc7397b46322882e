package rallemex.dorvefen.cluster.master.request;

import rallemex.dorvefen.request.request.DorveFenRequest;

/**
 * Used when request timeouts are not configured or not licensed: no request is ever timed out.
 */
public final class M_NoTimeoutRequestManager extends M_TimeoutRequestManager {

    /**
     * One shared, stateless instance. Added requests are dropped, so removeRequest and shutdownNow
     * have nothing to undo.
     */
    public static final M_NoTimeoutRequestManager INSTANCE = new M_NoTimeoutRequestManager();

    private M_NoTimeoutRequestManager() {
    }

    @Override
    public void shutdownNow() {
        /*nothing*/
    }

    @Override
    public void addRequest(DorveFenRequest request) {
        /*nothing*/
    }

    @Override
    public void removeRequest(String clientUUID) {
        /*nothing*/
    }
}
