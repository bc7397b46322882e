package rallemex.dorvefen.cluster.node.context;

import java.io.Serializable;

/**
 * A node-side request context: cancellation, loggers and progress reporting.
 */
public interface N_OlapContext extends N_CancellingContext {

    N_OlapContextLoggers loggers();

    /**
     * Every parameter must be Serializable.
     */
    void onProgressEvent(String messageTag, Serializable... params);

    /**
     * Same parameter rule as onProgressEvent.
     */
    void onProgressPhase(String messageTag, Serializable... params);
}
