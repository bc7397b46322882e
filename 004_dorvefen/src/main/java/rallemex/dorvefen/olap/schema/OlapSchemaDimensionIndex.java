package rallemex.dorvefen.olap.schema;

/**
 * The index of a dimension in its schema; shifted when the schema is merged into another one.
 */
public class OlapSchemaDimensionIndex {

    private volatile int value;

    public OlapSchemaDimensionIndex(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void resetForSchema(OlapSchema otherSchema, int nextDimensionIndexOffset) {
        // Shifts past the dimensions already in the other schema, e.g. index 2 with offset 5 -> 7.
        this.value += nextDimensionIndexOffset;
    }
}
