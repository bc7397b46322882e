package rallemex.dorvefen.olap.eval.subselect.dimension;

import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * The tuples kept by a sub-select (SELECT ... FROM (SELECT axes FROM cube)).
 */
public abstract class OlapSubSelectTupleFilter implements OlapMemberFilter {
    public abstract boolean isFilteringHierarchy(OlapHierarchy hierarchy);

    @Override
    public boolean isNotFiltering(OlapHierarchy hierarchy) {
        // A hierarchy is left unfiltered exactly when isFilteringHierarchy says no.
        return !isFilteringHierarchy(hierarchy);
    }

    /**
     * The tuples of each axis of the sub-select.
     */
    public abstract List<List<OlapTuple>> getDefinition();

    public abstract OlapTupleDimensionality getTupleDimensionality();

    /**
     * The tuples of the axis (for the Axis() function), null when there is no such axis.
     */
    @Nullable
    public abstract OlapTupleSet<OlapTuple> getAxisForMdxFunction(int number);

    public abstract void forEachNoCollidingMember(Consumer<OlapMember> consumer, Predicate<OlapMember> filter);

    public abstract List<OlapMember> getDefinedMembers(OlapHierarchy hierarchy);

    /**
     * The dimensionality indexes of the dimensions of the tuple's members.
     */
    protected static OlapBitSet createDimDimensionality(IOlapTuple tuple) {
        // One bit per dimension, so two members of the same dimension set a single bit.
        OlapBitSet dimensions = new OlapBitSet();
        for (int i = 0; i < tuple.getMemberCount(); i++) {
            dimensions.set(tuple.getMember(i).getDimension().getDimensionalityIndex());
        }
        return dimensions;
    }
}
