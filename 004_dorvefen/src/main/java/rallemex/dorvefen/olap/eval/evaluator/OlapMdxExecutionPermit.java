package rallemex.dorvefen.olap.eval.evaluator;

import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.Nullable;

/**
 * The right to run one MDX statement (see the number of simultaneous statements of the profile).
 * A cancelled permit was not granted: the statement must not run. It is released once.
 */
public class OlapMdxExecutionPermit {
    @Nullable
    private final Semaphore semaphore;
    private final boolean cancelled;
    private boolean released;

    /**
     * Package-private: only OlapMdxExecutors creates permits.
     */
    OlapMdxExecutionPermit(@Nullable Semaphore semaphore, boolean cancelled) {
        this.semaphore = semaphore;
        this.cancelled = cancelled;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public synchronized void release() {
        // A cancelled permit never took a slot, and a null semaphore means no limit, so neither
        // gives anything back. The released flag turns later calls into no-ops, and synchronized
        // keeps two threads from both releasing.
        if (!released && !cancelled && semaphore != null) {
            semaphore.release();
        }
        released = true;
    }
}
