/*
 * Tracks a set of dimensions as bits in an OlapBitSet, where each dimension owns the bit at its
 * dimensionality index. Sets are built by adding dimensions, members or other sets, and are then
 * queried for membership, overlap, equality and size. resetForSchema refills the set from a list
 * of indexing dimensions, and validateForMergedSchema later checks that the set still matches such
 * a list exactly. Because each dimension maps to one bit, adding the same dimension twice leaves
 * the set unchanged.
 */
package rallemex.dorvefen.olap.entity.dimension;

import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.entity.IOlapDimensionality;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.List;

public class OlapDimensionality implements IOlapDimensionality {
    // MAIN ATTRIBUTES
    private final OlapBitSet dimensions;

    // =========================================================================================================================
    // STATIC METHODS
    // =========================================================================================================================

    public static OlapDimensionality intersect(OlapDimensionality dim1, OlapDimensionality dim2) {
        OlapDimensionality dim = new OlapDimensionality();
        dim.add(dim1);
        dim.add(dim2);
        return dim;
    }

    // =========================================================================================================================
    // CONSTRUCTOR
    // =========================================================================================================================

    public OlapDimensionality() {
        dimensions = new OlapBitSet();
    }

    // =========================================================================================================================
    // LOAD METHODS
    // =========================================================================================================================

    public void clear() {
        dimensions.clear();
    }

    /**
     * Clears first so that bits from an earlier load do not survive. With an empty list the set
     * stays empty.
     */
    public void resetForSchema(OlapSchema schema, List<OlapDimension> indexingDimensions) {
        dimensions.clear();
        for (OlapDimension indexingDimension : indexingDimensions) {
            add(indexingDimension);
        }
    }

    /**
     * The size check runs before the membership loop. For example, with the expected dimensions at
     * indexes 1 and 4, the bits {1,4} pass. The bits {1,5} pass the size check but fail on the
     * dimension at index 4, and {1} fails at once on size.
     */
    public void validateForMergedSchema(OlapSchema mergedSchema, String measureGroupUniqueName, List<OlapDimension> indexingDimensions) {
        if (indexingDimensions.size() != dimensions.cardinality()) {
            throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
                    mergedSchema.getName(),
                    "invalid dimensionality size [" + dimensions.cardinality() + "] for measure group '" + measureGroupUniqueName + "' [expected:" + indexingDimensions.size() + "]");
        }
        for (OlapDimension indexingDimension : indexingDimensions) {
            if (!isIn(indexingDimension)) {
                throw new OlapBuilderErrorException(OlapBuilderErrorCode.MERGE_CONSISTENCY_ERROR,
                        mergedSchema.getName(),
                        "missing indexing dimension '" + ONames.uname4Log(indexingDimension) + "' in dimensionality for measure group '" + measureGroupUniqueName + "'");
            }
        }
    }

    /**
     * Merges the other set's bits into this one in place; the argument is left unchanged.
     */
    public void add(OlapDimensionality dimensionality) {
        dimensions.or(dimensionality.dimensions);
    }

    public final void add(OlapDimension dimension) {
        dimensions.set(dimension.getDimensionalityIndex());
    }

    /**
     * Adds each member's dimension, so several members from one dimension add a single bit.
     */
    public final void add(OlapMember[] members) {
        for (OlapMember member : members) {
            add(member.getDimension());
        }
    }

    // =========================================================================================================================
    // RUN METHODS
    // =========================================================================================================================

    public final boolean intersects(OlapDimensionality other) {
        return dimensions.intersects(other.dimensions);
    }

    public boolean isIn(OlapMember member) {
        return isIn(member.getDimension());
    }

    public final boolean isIn(OlapDimension dimension) {
        return dimensions.get(dimension.getDimensionalityIndex());
    }

    /**
     * True as soon as any member's dimension is in the set; a tuple with no members gives false.
     */
    public boolean isIn(OlapTuple tuple) {
        for (int i = 0; i < tuple.getMemberCount(); i++) {
            OlapMember olapMember = tuple.getMember(i);
            if (isIn(olapMember)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two sets are equal only when both are exactly this class and hold identical bits.
     */
    public boolean isEquals(OlapDimensionality other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return dimensions.equals(other.dimensions);
    }

    public int cardinality() {
        return dimensions.cardinality();
    }
}
