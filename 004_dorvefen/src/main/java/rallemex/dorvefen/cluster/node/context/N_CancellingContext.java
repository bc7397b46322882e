package rallemex.dorvefen.cluster.node.context;

/**
 * Lets node-side work stop early when its request is being cancelled.
 */
public interface N_CancellingContext {

    /**
     * Never cancelling.
     */
    N_CancellingContext NOOP = () -> false;

    /**
     * True once the owning request is being cancelled; work that checks it should stop early.
     */
    boolean isCancelling();
}
