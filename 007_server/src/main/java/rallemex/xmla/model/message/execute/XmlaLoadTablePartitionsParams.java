package rallemex.xmla.model.message.execute;

import java.util.List;

/**
 * The partitions to load of one table: their names, or a first and last name when given as range.
 */
public class XmlaLoadTablePartitionsParams {
    /**
     * When partitionsAsRange is true, partitions holds just the first and last name of the range;
     * otherwise it holds every name.
     */
    public final String tableName;
    public final boolean partitionsAsRange;
    public final List<String> partitions;

    public XmlaLoadTablePartitionsParams(String tableName, boolean partitionsAsRange, List<String> partitions) {
        this.tableName = tableName;
        this.partitionsAsRange = partitionsAsRange;
        // The list is stored as passed, not copied, so later changes by the caller show through.
        this.partitions = partitions;
    }
}
