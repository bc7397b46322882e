package rallemex.dorvefen.cluster.master.local.facts;

/**
 * The single partition of a measure group without partitioning.
 */
public class M_FactsLocalNoPartition extends M_FactsLocalPartition {

    public M_FactsLocalNoPartition(String nameForStats) {
        // -1 until a backup assigns an id to this single partition.
        this(-1, nameForStats);
    }

    public M_FactsLocalNoPartition(int backupID, String nameForStats) {
        super(backupID, nameForStats);
    }
}
