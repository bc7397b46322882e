package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.olap.entity.member.OlapAbstractCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

/**
 * A member as seen by the fact pages: the hierarchy and member indexes of its fact bitmap (those of
 * its fact indexing member) and how it restricts the facts.
 */
public class S_MemberDef {

    private final S_MemberDefType factType;
    private final boolean forFactsSubCube;
    private final int hierIdx;
    private final int factHierIdx;
    private final int factMemberIdx;
    @Nullable
    private final S_FactMemberInfo info;

    public S_MemberDef(OlapMember member) {
        // factTypeOf is evaluated first, because the index choice and the info below both depend
        // on it.
        this.factType = factTypeOf(member);
        this.forFactsSubCube = member.isForFactsSubCube();
        this.hierIdx = member.getTupleDimensionalityIndex();
        // Only a standard member restricts the facts through the bitmap of its fact indexing
        // member, which may belong to another hierarchy. The other types use their own indexes.
        if (factType == S_MemberDefType.STANDARD) {
            OlapMember factMember = member.getFactIndexingMember();
            this.factHierIdx = factMember.getTupleDimensionalityIndex();
            this.factMemberIdx = factMember.getUniqueHierarchyMemberIndex();
        } else {
            this.factHierIdx = member.getTupleDimensionalityIndex();
            this.factMemberIdx = member.getUniqueHierarchyMemberIndex();
        }
        // Info is only kept for CATEGORY, and even then it is null unless the member is an
        // OlapAbstractCategoryMember.
        this.info = factType == S_MemberDefType.CATEGORY ? infoOf(member) : null;
    }

    /**
     * The first test that matches decides the type, so a measure that is also calculated is
     * MEASURE, and a category member that is also calculated is CATEGORY.
     */
    public static S_MemberDefType factTypeOf(OlapMember member) {
        if (member.isMeasure()) {
            return S_MemberDefType.MEASURE;
        }
        if (member.isCategoryMember()) {
            return S_MemberDefType.CATEGORY;
        }
        if (member.isCalculated()) {
            return S_MemberDefType.CALCULATED;
        }
        if (member.isAllForFacts()) {
            return S_MemberDefType.ALL;
        }
        return S_MemberDefType.STANDARD;
    }

    @Nullable
    public static S_FactMemberInfo infoOf(OlapMember member) {
        if (member instanceof OlapAbstractCategoryMember) {
            return new S_FactMemberInfo(member.getScope(), ((OlapAbstractCategoryMember) member).getCacheId());
        }
        return null;
    }

    public S_MemberDefType getFactType() {
        return factType;
    }

    public boolean isStandard() {
        return factType.isStandard();
    }

    public boolean isAll() {
        return factType.isAll();
    }

    public boolean isForFactsSubCube() {
        return forFactsSubCube;
    }

    /**
     * The hierarchy of the member itself.
     */
    public int getHierIdx() {
        return hierIdx;
    }

    /**
     * The hierarchy of the bitmap restricting the facts.
     */
    public int getFactHierIdx() {
        return factHierIdx;
    }

    public int getFactMemberIdx() {
        return factMemberIdx;
    }

    @Nullable
    public S_FactMemberInfo getInfo() {
        return info;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof S_MemberDef)) {
            return false;
        }
        S_MemberDef that = (S_MemberDef) o;
        // forFactsSubCube and info are left out, so two defs that differ only in them are equal.
        return factType == that.factType && hierIdx == that.hierIdx && factHierIdx == that.factHierIdx
                && factMemberIdx == that.factMemberIdx;
    }

    @Override
    public int hashCode() {
        // This uses the same four fields as equals, which keeps equal defs in the same hash
        // bucket.
        int result = factType.hashCode();
        result = 31 * result + hierIdx;
        result = 31 * result + factHierIdx;
        result = 31 * result + factMemberIdx;
        return result;
    }

    @Override
    public String toString() {
        return factType + " [" + hierIdx + "] [" + factHierIdx + ":" + factMemberIdx + "]";
    }
}
