package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;

/**
 * A partition of a measure group partitioned by the partitions of its facts table.
 */
public class M_FactsLocalTablePartition extends M_FactsLocalPartition {

    private final IOlapBuilderTablePartitionKey tablePartitionKey;

    public M_FactsLocalTablePartition(String nameForStats, IOlapBuilderTablePartitionKey tablePartitionKey) {
        // -1 until a backup assigns an id; the table partition key is kept as given.
        this(-1, nameForStats, tablePartitionKey);
    }

    public M_FactsLocalTablePartition(int backupID, String nameForStats, IOlapBuilderTablePartitionKey tablePartitionKey) {
        super(backupID, nameForStats);
        this.tablePartitionKey = tablePartitionKey;
    }

    public IOlapBuilderTablePartitionKey getTablePartitionKey() {
        return tablePartitionKey;
    }
}
