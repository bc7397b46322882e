package rallemex.dorvefen.olap.eval.filter.dimension;

import rallemex.common.collection.CdSortedList;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.IOlapTuple;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;

import java.util.List;
import java.util.Map;

/**
 * Crossjoin-shaped slicer/sub-select seen per dimension: on each listed dimension the base members
 * of the tuple member must intersect the bitmap of the dimension, and on the hierarchies of the
 * tested tuple the member must be one of the listed members. Calculated members are accepted.
 */
public class OlapSimpleBitmapExistsFilter implements IOlapSimpleExistsFilter {
    /**
     * A dimension (by dimensionality index) and the bitmap of the base members allowed on it.
     */
    public static class Duo {
        /**
         * Compared with the dimensionality index of the member's dimension, not the tuple index of
         * its hierarchy.
         */
        final int dimIndex;
        final OlapBitmap bitmap;

        public Duo(int dimIndex, OlapBitmap bitmap) {
            this.dimIndex = dimIndex;
            this.bitmap = bitmap;
        }
    }

    private final List<Duo> dimensions;
    /**
     * By hierarchy tuple dimensionality index, the allowed members.
     */
    private final Map<Integer, CdSortedList<OlapMember>> hierarchies;

    public OlapSimpleBitmapExistsFilter(List<Duo> dimensions, Map<Integer, CdSortedList<OlapMember>> hierarchies) {
        this.dimensions = dimensions;
        this.hierarchies = hierarchies;
    }

    @Override
    public boolean isAccepting(IOlapTuple tuple) {
        for (int pos = 0; pos < tuple.getMemberCount(); pos++) {
            OlapMember member = tuple.getMember(pos);
            // Calculated members are always accepted, whatever their hierarchy or dimension.
            if (member.isCalculated()) {
                continue;
            }
            // A hierarchy listed here is tested by membership only; the dimension bitmaps are then
            // skipped for this member.
            CdSortedList<OlapMember> allowed = hierarchies.get(member.getHierarchy().getTupleDimensionalityIndex());
            if (allowed != null) {
                if (!allowed.contains(member)) {
                    return false;
                }
                continue;
            }
            for (Duo duo : dimensions) {
                // Several entries may name the same dimension; the member's bitmap must intersect
                // each of them.
                if (duo.dimIndex == member.getDimension().getDimensionalityIndex()) {
                    OlapBitmap bitmap = member.getBaseMemberBitmap4Exist();
                    // A member without a base-member bitmap passes this dimension test.
                    if (bitmap != null && !OlapBitmapAggregation.isNoEmpty_And(bitmap, duo.bitmap)) {
                        return false;
                    }
                }
            }
        }
        // An empty tuple, or one on no listed hierarchy or dimension, is accepted.
        return true;
    }
}
