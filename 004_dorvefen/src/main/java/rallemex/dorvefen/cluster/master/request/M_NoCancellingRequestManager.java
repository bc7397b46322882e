package rallemex.dorvefen.cluster.master.request;

/**
 * Used when the cancelling follow-up is not configured: nothing is followed.
 */
public final class M_NoCancellingRequestManager extends M_CancellingRequestManager {

    /**
     * One shared, stateless instance. Nothing is recorded, so nothing is ever reported and nothing
     * needs shutting down.
     */
    public static final M_NoCancellingRequestManager INSTANCE = new M_NoCancellingRequestManager();

    private M_NoCancellingRequestManager() {
    }

    @Override
    public void shutdownNow() {
        /*nothing*/
    }

    @Override
    public void addCancelledRequest(String clientUUID, String info) {
        /*nothing*/
    }

    @Override
    public void removeRequest(String clientUUID) {
        /*nothing*/
    }
}
