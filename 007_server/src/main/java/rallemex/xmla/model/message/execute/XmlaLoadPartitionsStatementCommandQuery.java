package rallemex.xmla.model.message.execute;

import rallemex.xmla.model.message.XmlaProperty;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Loads partitions of the tables of a data source.
 */
public class XmlaLoadPartitionsStatementCommandQuery extends XmlaSchemaManagementStatementCommandQuery {
    private final String dataSourceName;
    /**
     * One entry per table whose partitions are to be loaded. The list is kept as passed, not
     * copied.
     */
    private final List<XmlaLoadTablePartitionsParams> partitions;
    /**
     * This flag is only carried here; the code that runs the load decides what an error does to
     * the backup.
     */
    private final boolean continueBackupOnError;

    public XmlaLoadPartitionsStatementCommandQuery(String clientUUID, @Nullable String sessionId, List<XmlaProperty> properties,
            String statement, @Nullable String schema, int waitS, int cancelS, String dataSourceName, List<XmlaLoadTablePartitionsParams> partitions, boolean continueBackupOnError) {
        super(clientUUID, sessionId, properties, statement, schema, waitS, cancelS);
        this.dataSourceName = dataSourceName;
        this.partitions = partitions;
        this.continueBackupOnError = continueBackupOnError;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<XmlaLoadTablePartitionsParams> getPartitions() {
        return partitions;
    }

    public boolean isContinueBackupOnError() {
        return continueBackupOnError;
    }
}
