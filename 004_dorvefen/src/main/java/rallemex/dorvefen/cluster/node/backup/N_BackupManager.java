package rallemex.dorvefen.cluster.node.backup;

import rallemex.dorvefen.cluster.node.facts.N_MeasureGroup;
import rallemex.dorvefen.cluster.node.schema.N_Schema;

/**
 * Saves and restores the facts held by a node; the backup and restore objects are those of the
 * master that started them.
 */
public interface N_BackupManager {

    /**
     * The backup and restore are typed Object because they are the master's own objects.
     */
    void saveFacts(Object backup, N_MeasureGroup measureGroup);

    void restoreFacts(Object restore, N_Schema schema);
}
