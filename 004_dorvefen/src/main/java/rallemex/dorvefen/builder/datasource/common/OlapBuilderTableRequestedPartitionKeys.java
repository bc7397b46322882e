package rallemex.dorvefen.builder.datasource.common;

import java.util.List;

/**
 * The partitions (string values of the partitioning column) requested for a (re)load.
 */
public class OlapBuilderTableRequestedPartitionKeys {

    private final List<String> keys;

    public OlapBuilderTableRequestedPartitionKeys(List<String> keys) {
        // Keys are compared by exact string equality with the partitions found in the data.
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }
}
