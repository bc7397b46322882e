package rallemex.dorvefen.cluster.node.backup;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;

/**
 * Node-side view of a running restore: backup format version flags, the file cleaner and
 * cancellation.
 */
public abstract class N_RestoreContext implements N_CancellingContext {

    /**
     * Flags for the format version of the backup being restored.
     */
    public abstract boolean isVersion0();

    public abstract boolean isVersion1();

    public abstract OlapFileCleaner getFileCleaner();

    @Override
    public abstract boolean isCancelling();
}
