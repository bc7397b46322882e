package rallemex.dorvefen.olap.schema.stats;

/**
 * Statistics of one column of facts (a measure, or a reverse index).
 */
public class OlapMeasureStats {

    /**
     * The aggregation type shown for the reverse index columns.
     */
    public static final String reverseIndex = "rev-index";

    private final String name;
    private final String aggregationType;
    private final String dataType;
    private final String columnType;
    private final long ramSize;
    private final long filesSize;
    private final boolean hasNulls;

    /**
     * aggregationType holds the reverseIndex constant for a reverse index column, otherwise the
     * measure's aggregation. ramSize and filesSize are kept apart: one is memory, the other files.
     */
    public OlapMeasureStats(String name, String aggregationType, String dataType, String columnType, long ramSize, long filesSize, boolean hasNulls) {
        this.name = name;
        this.aggregationType = aggregationType;
        this.dataType = dataType;
        this.columnType = columnType;
        this.ramSize = ramSize;
        this.filesSize = filesSize;
        this.hasNulls = hasNulls;
    }

    public String getName() {
        return name;
    }

    public String getAggregationType() {
        return aggregationType;
    }

    public String getDataType() {
        return dataType;
    }

    public String getColumnType() {
        return columnType;
    }

    public long getRamSize() {
        return ramSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public boolean hasNulls() {
        return hasNulls;
    }
}
