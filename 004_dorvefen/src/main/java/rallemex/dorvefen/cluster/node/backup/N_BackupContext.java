package rallemex.dorvefen.cluster.node.backup;

import rallemex.dorvefen.cluster.node.context.N_CancellingContext;

/**
 * Node-side view of a running backup: facts saving checks it to stop early on cancel.
 */
public abstract class N_BackupContext implements N_CancellingContext {

    /**
     * True once the backup is being cancelled; saving the facts then stops early.
     */
    @Override
    public abstract boolean isCancelling();
}
