/*
 * Lists the aggregation kinds that JAXB binds as an enum. Each constant holds a display name and
 * two flags set at construction. Switch-based queries sort the constants by how they treat empty
 * values, what type their output has, and whether they support vectors and array fact columns.
 * Each query answers from the constant alone, or for the output type also from its argument, and
 * each one has a fallback answer. A newly added constant therefore gets every fallback unless it
 * is listed case by case.
 */
package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapAggregationType {

    /**
     * The arguments are the display name, whether a rollup hierarchy is required, and whether
     * multiple tuples are supported; for example, OPEN requires a rollup hierarchy but does not
     * support multiple tuples.
     */
    SUM("sum", false, true),
    SUM_CHILDREN("average (children)", true, false),
    SUM_SQUARE("sum square", false, true),
    MIN("min", false, true),
    MAX("max", false, true),
    AVG_CHILDREN("average (children)", true, false),
    AVG_LEAVES("average (leaves)", false, true),
    COUNT("count", false, true),
    DISTINCT_COUNT("distinct count", false, false),
    OPEN("open", true, false),
    CLOSE("close", true, false),
    OPEN_NO_EMPTY("open (non-empty)", true, false),
    CLOSE_NO_EMPTY("close (non-empty)", true, false),
    NO_EMPTY("no-empty", false, false),
    NO_EMPTY_ROWS("no-empty-rows", false, false),
    VECTOR("vector", false, true),
    VECTOR_SORTED("vector (sorted)", false, true),
    VECTOR_UNIQUE("vector unique", false, true),
    VECTOR_ROW_NUMBER("vector row numbers", false, true),
    TABLE_ROW_NUMBER("table row numbers", false, true),
    UNARY_OPERATOR("unary-operator", true, false),
    NONE("none", false, false);

    private final String friendlyName;
    private final boolean rollupHierarchyRequired;
    private final boolean multiTupleSupported;

    OlapAggregationType(String friendlyName, boolean rollupHierarchyRequired, boolean multiTupleSupported) {
        this.friendlyName = friendlyName;
        this.rollupHierarchyRequired = rollupHierarchyRequired;
        this.multiTupleSupported = multiTupleSupported;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isRollupHierarchyRequired() {
        return rollupHierarchyRequired;
    }

    public boolean isMultiTupleSupported() {
        return multiTupleSupported;
    }

    public boolean useNoEmptyAggregation() {
        // Only OPEN, CLOSE and NO_EMPTY return false; all others return true, OPEN_NO_EMPTY and
        // CLOSE_NO_EMPTY included.
        switch (this) {
            case OPEN:
            case CLOSE:
            case NO_EMPTY:
                return false;
            default:
                return true;
        }
    }

    /**
     * Return true if empty values are displayed as zero elements.
     */
    public boolean supportsEmptyToZero() {
        // DISTINCT_COUNT is included here, while SUM_SQUARE, OPEN_NO_EMPTY, CLOSE_NO_EMPTY and
        // every vector kind fall to false.
        switch (this) {
            case SUM:
            case SUM_CHILDREN:
            case MIN:
            case MAX:
            case AVG_CHILDREN:
            case AVG_LEAVES:
            case COUNT:
            case DISTINCT_COUNT:
            case OPEN:
            case CLOSE:
            case UNARY_OPERATOR:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return Returns true, if the aggregated output is a double.
     */
    public boolean outputScalarTypeIsDouble(boolean dataIsDouble) {
        // For example, SUM over integer data gives outputScalarTypeIsDouble(false) == false,
        // AVG_LEAVES gives true for either argument, and COUNT gives false for either argument.
        switch (this) {
            /* aggregator return type is double. */
            case SUM_CHILDREN:
            case AVG_CHILDREN:
            case AVG_LEAVES:
                return true;
            /* aggregator return type is not double. */
            case COUNT:
            case DISTINCT_COUNT:
            case NO_EMPTY:
            case NO_EMPTY_ROWS:
            case VECTOR:
            case VECTOR_SORTED:
            case VECTOR_UNIQUE:
            case VECTOR_ROW_NUMBER:
            case TABLE_ROW_NUMBER:
                return false;
            /* aggregator return type is the same like the data type. */
            case SUM:
            case SUM_SQUARE:
            case MIN:
            case MAX:
            case OPEN:
            case CLOSE:
            case OPEN_NO_EMPTY:
            case CLOSE_NO_EMPTY:
            case UNARY_OPERATOR:
            case NONE:
            default:
                return dataIsDouble;
        }
    }

    /**
     * Returns true, if this aggregation type is one of VECTOR, VECTOR_SORTED, VECTOR_UNIQUE or VECTOR_ROW_NUMBER.
     */
    public boolean isVector() {
        switch (this) {
            case VECTOR:
            case VECTOR_SORTED:
            case VECTOR_UNIQUE:
            case VECTOR_ROW_NUMBER:
                return true;
            default:
                return false;
        }
    }

    public boolean isAggregationForMeasureVectorSupported() {
        // all aggregations are supported except NONE and the row number aggregations.
        return this != NONE && this != VECTOR_ROW_NUMBER && this != TABLE_ROW_NUMBER;
    }

    /**
     * Aggregators supporting an arrayfactcolumn.
     */
    public boolean supportsArrayFactColumn() {
        // The switch has no default branch, so unlisted constants such as SUM_SQUARE, MIN and MAX
        // fall through to the final false.
        switch (this) {
            case SUM:
            case SUM_CHILDREN:
            case AVG_CHILDREN:
            case AVG_LEAVES:
            case COUNT:
            case OPEN:
            case CLOSE:
            case OPEN_NO_EMPTY:
            case CLOSE_NO_EMPTY:
                return true;
        }
        return false;
    }

}
