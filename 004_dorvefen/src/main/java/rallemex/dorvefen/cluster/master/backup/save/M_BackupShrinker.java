package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartition;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartitionManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deletes the files of the partitions of a backup that a later activity saved again. It remembers,
 * for each saved partition still in use, the timestamp of the backup or activity holding it, so an
 * activity only needs its own partitions to be compared.
 */
public class M_BackupShrinker {

    /**
     * M_RestorePartition does not override equals, so keys are matched by scanning with
     * isSamePartition. A map lookup would not find them. Insertion order is kept.
     */
    private final Map<M_RestorePartition, String> current = new LinkedHashMap<>();

    /**
     * Walks the base backup then its activities in timestamp order.
     */
    public synchronized void performFullCompacting(CdVFileSystem vfs, String schemaName, File backupDir) throws IOException {
        // Cleared so the walk rebuilds the state from the base backup alone.
        current.clear();
        performIncrCompacting(schemaName, backupDir, backupDir.getName());
        for (String activity : M_RestorePartitionManager.listActivities(backupDir)) {
            performIncrCompacting(schemaName, backupDir, activity);
        }
    }

    /**
     * Compares only against what this shrinker has already seen. On a fresh shrinker nothing is
     * superseded until earlier timestamps have been processed.
     */
    public synchronized void performIncrCompacting(String schemaName, File backupDir, String timestamp) throws IOException {
        List<M_RestorePartition> partitions = M_RestorePartitionManager.readPartitions(M_RestorePartitionManager.getFactsDir(backupDir, timestamp));
        Map<String, List<M_RestorePartition>> superseded = new LinkedHashMap<>();
        for (M_RestorePartition partition : partitions) {
            Iterator<Map.Entry<M_RestorePartition, String>> it = current.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<M_RestorePartition, String> entry = it.next();
                if (entry.getKey().isSamePartition(partition)) {
                    // Superseded entries are grouped by the timestamp holding their files, so each
                    // directory is compacted once. A later line of the same file supersedes an
                    // earlier one under this same timestamp.
                    superseded.computeIfAbsent(entry.getValue(), key -> new ArrayList<>()).add(entry.getKey());
                    it.remove();
                }
            }
            current.put(partition, timestamp);
        }
        // A new compacter per call, so the logged deleted and missing counts are for this
        // timestamp only.
        M_BackupCompacter.PartitionCompacter compacter = new M_BackupCompacter.PartitionCompacter(schemaName, backupDir);
        for (Map.Entry<String, List<M_RestorePartition>> entry : superseded.entrySet()) {
            compacter.compactPartitions(entry.getKey(), entry.getValue());
        }
        OlapLoggers.BACKUP.info("[backup] compacting partitions [" + schemaName + "] [" + timestamp + "] [deleted:" + compacter.hit.get() + "] [missing:" + compacter.miss.get() + "]");
    }
}
