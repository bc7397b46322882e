package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;

import org.jetbrains.annotations.Nullable;

/**
 * A tuple of members whose facts are aggregated by the fact pages.
 */
public interface S_FactTupleDef {

    /**
     * Receives each member restricting the facts: its position in the tuple, the hierarchy and
     * member indexes of its fact bitmap, and for a category what is needed to compute its bitmap.
     */
    @FunctionalInterface
    interface MemberCallback {
        /**
         * iHierarchyIndex is the member's position in the tuple, and hierarchyIndex is the tuple
         * dimensionality index of its fact bitmap.
         */
        void apply(S_MemberDefType type, int iHierarchyIndex, int hierarchyIndex, int memberIndex, @Nullable S_FactMemberInfo info);
    }

    int getMemberCount();

    OlapMember getMember(int index);

    OlapTupleDimensionality getTupleDimensionality();

    default OlapTupleDimensionality getClusterTupleDimensionality() {
        return getTupleDimensionality();
    }

    /**
     * True for a tuple made of a measure.
     */
    default boolean isMeasure() {
        // Only a tuple with a single member can be a measure.
        return getMemberCount() == 1 && getMember(0).isMeasure();
    }

    /**
     * True when every member is an all member.
     */
    default boolean isAll() {
        // A tuple with no members counts as all.
        int count = getMemberCount();
        for (int ii = 0; ii < count; ii++) {
            if (!getMember(ii).isAll()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when no member restricts the facts as an all member does.
     */
    default boolean isAllForFacts() {
        // A tuple with no members counts as all for facts.
        int count = getMemberCount();
        for (int ii = 0; ii < count; ii++) {
            if (!getMember(ii).isAllForFacts()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls back for the standard, all and category members; measures and calculated members do
     * not restrict the facts.
     */
    default void forEach(MemberCallback callback) {
        int count = getMemberCount();
        for (int ii = 0; ii < count; ii++) {
            OlapMember member = getMember(ii);
            S_MemberDefType type = S_MemberDef.factTypeOf(member);
            switch (type) {
                case STANDARD: {
                    // Reports the indexes of the fact indexing member, not those of the member
                    // itself, so the bitmap is looked up where the facts are indexed.
                    OlapMember factMember = member.getFactIndexingMember();
                    callback.apply(type, ii, factMember.getTupleDimensionalityIndex(), factMember.getUniqueHierarchyMemberIndex(), null);
                    break;
                }
                case ALL:
                    callback.apply(type, ii, member.getTupleDimensionalityIndex(), member.getUniqueHierarchyMemberIndex(), null);
                    break;
                case CATEGORY:
                    // Only category members carry the scope and cache id their bitmap needs.
                    callback.apply(type, ii, member.getTupleDimensionalityIndex(), member.getUniqueHierarchyMemberIndex(), S_MemberDef.infoOf(member));
                    break;
                // Measures and calculated members are skipped.
                default:
                    break;
            }
        }
    }
}
