package rallemex.dorvefen.cluster.master.local.facts;

/**
 * A partition of a measure group partitioned by the members of a level (partition index).
 */
public class M_FactsLocalLevelPartition extends M_FactsLocalPartition {

    private final int partitionIdx;

    public M_FactsLocalLevelPartition(String nameForStats, int partitionIdx) {
        // -1 means the partition is neither backed up nor restored; a later backup assigns an id
        // through setBackupID.
        this(-1, nameForStats, partitionIdx);
    }

    public M_FactsLocalLevelPartition(int backupID, String nameForStats, int partitionIdx) {
        super(backupID, nameForStats);
        this.partitionIdx = partitionIdx;
    }

    public int getPartitionIdx() {
        return partitionIdx;
    }
}
