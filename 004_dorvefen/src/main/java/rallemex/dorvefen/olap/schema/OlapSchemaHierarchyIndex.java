package rallemex.dorvefen.olap.schema;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

/**
 * The index of a hierarchy in the tuple dimensionalities of its schema, with the dimensionality
 * of the tuples of that hierarchy alone.
 */
public abstract class OlapSchemaHierarchyIndex {

    protected final OlapHierarchy hierarchy;
    private volatile int value;
    // derived from value (setValue): not serialized
    private transient volatile OlapTupleDimensionality dimensionality;

    protected OlapSchemaHierarchyIndex(OlapHierarchy hierarchy, int value) {
        this.hierarchy = hierarchy;
        setValue(value);
    }

    protected final void setValue(int value) {
        // Only the bit of the hierarchy is set, e.g. value 3 -> {3}.
        OlapBitSet bits = new OlapBitSet();
        bits.set(value);
        // Written before value: these are two volatile writes, not one atomic change.
        this.dimensionality = new OlapTupleDimensionality(bits);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public OlapTupleDimensionality getDimensionality() {
        return dimensionality;
    }

    /**
     * The schema is merged into another one: the index is shifted after the ones already there.
     */
    public void resetForSchema(OlapSchema otherSchema, int nextHierarchyIndexOffset) {
        // For example, value 2 with offset 4 -> 6.
        setValue(value + nextHierarchyIndexOffset);
    }

    public abstract void resetForDynamicHierarchy(int index);
}
