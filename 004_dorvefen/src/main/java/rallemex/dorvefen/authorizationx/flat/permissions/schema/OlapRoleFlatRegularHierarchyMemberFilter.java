/*
 * Builds the member filter for one hierarchy from a series of grant and revoke calls, then answers
 * whether a level or member is visible. Denied levels are kept in a set that also holds every
 * deeper level. Each member grant or revoke becomes a bitmap keyed by the member's hierarchy-wide
 * index. These are folded into one bitmap, and the first call fixes whether its set bits mean
 * allowed or denied. onBuildDone compacts that bitmap before lookups. isAccepting checks the level
 * first, lets calculated members through, and then tests the member's bit.
 */
package rallemex.dorvefen.authorizationx.flat.permissions.schema;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFlatRegularHierarchyMemberFilter extends OlapRoleFlatHierarchyMemberFilter {
    /**
     * Null until the first denied level is added; after that it holds each denied level and all
     * levels below it.
     */
    @Nullable
    private Set<OlapLevel> deniedLevels;

    /**
     * Null until the first member authorization; bits sit at getUniqueHierarchyMemberIndex
     * positions, and allowedBitmap says whether a set bit grants or denies.
     */
    @Nullable
    private OlapBitmap membersBitmap;

    /**
     * Set by the first member authorization; once true, allowedBitmap is no longer changed.
     */
    private boolean bitmapTypeSetup = false;
    /**
     * True when the first member call was a grant, so set bits are the allowed members; false when
     * it was a revoke, so set bits are the denied members.
     */
    private boolean allowedBitmap = false;

    public OlapRoleFlatRegularHierarchyMemberFilter(OlapHierarchy hierarchy) {
        super(hierarchy);
    }

    /**
     * Walks getNextLevel to the bottom, so denying level 2 of a four-level hierarchy adds levels
     * 2, 3 and 4; repeated denials are absorbed by the set.
     */
    @Override
    public void addDeniedLevel(OlapRoleDefinitionErrorManager errorManager, OlapLevel level) {
        if (this.deniedLevels == null) {
            this.deniedLevels = new HashSet<>();
        }
        this.deniedLevels.add(level);
        for (OlapLevel nextLevel = level.getNextLevel(); nextLevel != null; nextLevel = nextLevel.getNextLevel()) {
            this.deniedLevels.add(nextLevel);
        }
    }

    @Override
    public void authorizeMember(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapMember member) {
        OlapBitmap memberBitmap = createMemberBitmap(errorManager,member, plus, noDescendant);
        authorizeMembers(memberBitmap, plus);
    }

    @Override
    public void authorizeMembers(OlapRoleDefinitionErrorManager errorManager, boolean plus, boolean noDescendant, OlapTupleSet<OlapMember> members) {
        OlapBitmap memberBitmap = createMemberBitmap(errorManager,members, plus, noDescendant);
        authorizeMembers(memberBitmap, plus);
    }

    /**
     * Merges in the opposite direction depending on the mode. In allowed mode a grant ORs bits in
     * and a revoke removes them with andNot; in denied mode the roles swap. Example: a revoke of B
     * first puts B into a denied set; a later grant of B clears those bits again.
     */
    private void authorizeMembers(OlapBitmap memberBitmap, boolean plus) {
        if (initialAuthorizeMembers(plus, memberBitmap)) {
            return;
        }

        // initialAuthorizeMembers stores a bitmap before it returns false, so a null here means
        // the state was altered elsewhere.
        if (this.membersBitmap == null) {
            throw new RuntimeException("internal error: inconsistent member authorization setup");
        }

        if (allowedBitmap) {
            if (plus) {
                this.membersBitmap = this.membersBitmap.or(memberBitmap);
            } else {
                this.membersBitmap = this.membersBitmap.andNot(memberBitmap);
            }
        } else {
            if (plus) {
                this.membersBitmap = this.membersBitmap.andNot(memberBitmap);
            } else {
                this.membersBitmap = this.membersBitmap.or(memberBitmap);
            }
        }
    }

    /**
     * Returns true only on the first call, adopting the given bitmap unchanged and setting its
     * meaning from plus; later calls return false and touch nothing.
     */
    private boolean initialAuthorizeMembers(boolean plus, OlapBitmap memberBitmap) {
        if (bitmapTypeSetup) {
            return false;
        }
        allowedBitmap = plus;
        this.membersBitmap = memberBitmap;
        this.bitmapTypeSetup = true;
        return true;
    }

    /**
     * Accumulates every member of the set into one bitmap; the iterator is reset before reading,
     * and next returns null at the end.
     */
    private OlapBitmap createMemberBitmap(OlapRoleDefinitionErrorManager errorManager, OlapTupleSet<OlapMember> members, boolean plus, boolean noDescendant) {
        OlapBitmap memberBitmap = OlapBitmapFactory.createBitmap();
        OlapIterator<OlapMember> allMembers = members.getIterator(false);
        allMembers.reset();
        OlapMember member;
        while ((member = allMembers.next()) != null) {
            createMemberBitmap(errorManager, memberBitmap, member, plus, noDescendant);
        }
        return memberBitmap;
    }

    private OlapBitmap createMemberBitmap(OlapRoleDefinitionErrorManager errorManager, OlapMember member, boolean plus, boolean noDescendant) {
        OlapBitmap memberBitmap = OlapBitmapFactory.createBitmap();
        createMemberBitmap(errorManager, memberBitmap, member, plus, noDescendant);
        return memberBitmap;
    }

    /**
     * A calculated member is reported with FLAT_AUTH_INVALID and adds no bit. A grant also sets
     * the bits of all ascendants, so ancestors of a granted member pass isAccepting in allowed
     * mode; a revoke sets only the member and, unless noDescendant, the members from getChildrenR.
     */
    private void createMemberBitmap(OlapRoleDefinitionErrorManager errorManager, OlapBitmap memberBitmap, OlapMember member, boolean plus, boolean noDescendant) {
        if (member.isCalculated()) {
            errorManager.addError(OlapRoleDefinitionErrorCode.FLAT_AUTH_INVALID, "+tuples (D) calc. members are not supported (" + member.getUniqueName(OlapDefaultNamesContext.DEFAULT_VALUES) + ")");
            return;
        }
        memberBitmap.setBit(member.getUniqueHierarchyMemberIndex());
        if (plus) {
            OlapIterator<OlapMember> ascendants = member.getAscendants().getIterator(false);
            ascendants.reset();
            OlapMember ascendant;
            while ((ascendant = ascendants.next()) != null) {
                memberBitmap.setBit(ascendant.getUniqueHierarchyMemberIndex());
            }
        }
        if (!noDescendant) {
            OlapIterator<OlapMember> children = member.getChildrenR(null, null, false);
            children.reset();
            OlapMember child;
            while ((child = children.next()) != null) {
                memberBitmap.setBit(child.getUniqueHierarchyMemberIndex());
            }
        }
    }

    /**
     * Runs once building is finished; compact returns the bitmap that replaces the field, and the
     * field stays null when no member rule was added.
     */
    @Override
    public void onBuildDone(OlapRoleDefinitionErrorManager errorManager) {
        if (this.membersBitmap != null) {
            this.membersBitmap = this.membersBitmap.compact();
        }
        super.onBuildDone(errorManager);
    }

    /**
     * Null or empty means no level is denied.
     */
    @Override
    public boolean isAccepting(OlapLevel level) {
        return (this.deniedLevels == null) || this.deniedLevels.isEmpty() || !this.deniedLevels.contains(level);
    }

    /**
     * A denied level wins over any member rule. Calculated members never get bits, so they pass
     * once their level passes. Example: in allowed mode a set bit gives true and an unset bit
     * false; in denied mode it is the reverse.
     */
    @Override
    public boolean isAccepting(OlapMember member) {
        OlapLevel level = member.getLevel();
        if (!isAccepting(level)) {
            return false;
        }
        if (member.isCalculated()) {
            return true;
        }

        if (this.membersBitmap == null) {
            return true;
        }

        boolean bit = membersBitmap.getBit(member.getUniqueHierarchyMemberIndex());

        return allowedBitmap == bit;
    }

    /**
     * True only when no denied level and no member authorization were ever added.
     */
    @Override
    public Boolean isNotFiltering() {
        return this.deniedLevels == null && this.membersBitmap == null;
    }
}
