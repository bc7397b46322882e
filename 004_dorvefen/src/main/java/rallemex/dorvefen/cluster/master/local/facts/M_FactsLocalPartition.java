package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;

/**
 * A partition of the facts of a measure group on the master: the reference of its fact page on
 * the node, the id of its files in the backup (-1 when neither backed up nor restored from one) and
 * its name in the stats.
 */
public abstract class M_FactsLocalPartition {

    private final S_FactPageRef factsPageRef;
    /**
     * Not final, because a backup sets it after construction and before the node creates the
     * partition.
     */
    private int backupID;
    private final String nameForStats;

    protected M_FactsLocalPartition(int backupID, String nameForStats) {
        // The page reference takes the stats name once, here, and is never replaced.
        this.factsPageRef = new S_FactPageRef(nameForStats);
        this.backupID = backupID;
        this.nameForStats = nameForStats;
    }

    public S_FactPageRef getFactsPageRef() {
        return factsPageRef;
    }

    public int getBackupID() {
        return backupID;
    }

    /**
     * Set by the backup before the partition is created on the node, which names its files after it.
     */
    public void setBackupID(int backupID) {
        this.backupID = backupID;
    }

    public String getNameForStats() {
        return nameForStats;
    }

    @Override
    public String toString() {
        // Used in logs: the stats name followed by the page reference.
        return nameForStats + " " + factsPageRef;
    }
}
