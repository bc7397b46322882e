package rallemex.dorvefen.olap.eval.lambda;

/**
 * How the tuples of a set are handed to a lambda callback: one after the other, or in parallel
 * when the engine allows it.
 */
public enum OlapLambdaCallbackMode {
    SEQUENTIAL,
    /**
     * Callbacks may then run concurrently and in no fixed order.
     */
    PARALLEL
}
