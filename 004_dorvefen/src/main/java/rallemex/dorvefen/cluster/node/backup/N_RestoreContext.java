package rallemex.dorvefen.cluster.node.backup;

import rallemex.dorvefen.cleaner.OlapFileCleaner;

/**
 * Node-side view of a running restore: backup format version flags, the file cleaner and
 * cancellation.
 */
public abstract class N_RestoreContext {

    public abstract boolean isVersion0();

    public abstract boolean isVersion1();

    public abstract OlapFileCleaner getFileCleaner();

    public abstract boolean isCancelling();
}
