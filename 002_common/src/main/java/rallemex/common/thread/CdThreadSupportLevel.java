package rallemex.common.thread;

/**
 * How far a class supports concurrent use (documentation only).
 */
public enum CdThreadSupportLevel {
    /**
     * The levels are listed from the strongest guarantee to none.
     */
    IMMUTABLE,
    THREAD_SAFE,
    CONDITIONALLY_THREAD_SAFE,
    THREAD_COMPATIBLE,
    THREAD_HOSTILE
}
