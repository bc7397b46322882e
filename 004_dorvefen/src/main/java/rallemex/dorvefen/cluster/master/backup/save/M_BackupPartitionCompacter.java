package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartition;

import java.util.List;

/**
 * Removes from a backup the files of partitions superseded by a later activity.
 */
public interface M_BackupPartitionCompacter {

    /**
     * timestamp names the backup or activity whose facts directory holds the files. partitions are
     * the entries there that a later save has replaced.
     */
    void compactPartitions(String timestamp, List<M_RestorePartition> partitions);
}
