package rallemex.dorvefen.cluster.node.backup;

/**
 * Node-side view of a running backup: facts saving checks it to stop early on cancel.
 */
public abstract class N_BackupContext {

    public abstract boolean isCancelling();
}
