package rallemex.dorvefen.cluster.master.request;

/**
 * Follows the requests being cancelled, to report those that do not stop in time.
 */
public abstract class M_CancellingRequestManager {

    protected M_CancellingRequestManager() {
    }

    public abstract void shutdownNow();

    /**
     * The info is kept only so it can be shown if the request is reported.
     */
    public abstract void addCancelledRequest(String clientUUID, String info);

    /**
     * The request has stopped (or was never cancelled).
     */
    public abstract void removeRequest(String clientUUID);
}
