package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Unloads partitions of a table of a data source.
 */
public class XmlaUnloadPartitionsStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    /**
     * The source and table whose partitions are unloaded; neither is checked for null here.
     */
    private final String dataSourceName;
    private final String dataTableName;
    /**
     * When true, partitions holds only the first and last name of the range; otherwise it lists
     * every partition.
     */
    private final boolean partitionsAsRange;
    private final List<String> partitions;

    public XmlaUnloadPartitionsStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS, String dataSourceName, String dataTableName, boolean partitionsAsRange, List<String> partitions) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
        this.dataSourceName = dataSourceName;
        this.dataTableName = dataTableName;
        this.partitionsAsRange = partitionsAsRange;
        // The list is stored as passed, not copied, so later changes by the caller show through.
        this.partitions = partitions;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public boolean isPartitionsAsRange() {
        return partitionsAsRange;
    }

    public List<String> getPartitions() {
        return partitions;
    }
}
