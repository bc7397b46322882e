package rallemex.dorvefen.cluster.shared.backup;

/**
 * Which backup a restore reads: the latest valid one, or the one named by the restore timestamp.
 */
public enum S_RestoreMode {
    LATEST,
    TIMESTAMP,
}
