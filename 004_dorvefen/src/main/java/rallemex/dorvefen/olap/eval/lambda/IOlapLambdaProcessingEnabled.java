package rallemex.dorvefen.olap.eval.lambda;

/**
 * An object used while a lambda is evaluated in parallel: each thread gets its fork (possibly the
 * object itself when it is immutable).
 */
public interface IOlapLambdaProcessingEnabled<T extends IOlapLambdaProcessingEnabled<T>> {
    /**
     * The type parameter lets a fork keep the implementing type, so callers need no cast.
     */
    T forkForParallelLambdaProcessing();
}
