/*
 * Models a member of a non-base hierarchy whose base-member bitmap does not come from its own
 * children. Instead, it is built lazily in an OR container from base-hierarchy members attached
 * through addBaseHierarchyChild. Each attachment is forwarded to the parent. In incremental loads,
 * the child's base ancestors are ORed too. While members are attached, notHollow records whether a
 * last-level member still maps to a single fact indexing member. forEachNoBaseTerminalMember uses
 * the accumulated bitmap to find the deepest members that contain a given base member.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.collection.CdAction;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapOrTor;

import org.jetbrains.annotations.Nullable;

public class OlapNoBaseRegularMember extends OlapRegularMember {
    /**
     * Cached shallow size, shared by every instance of this class; -1 means not yet measured, and
     * the first shallowSizeOf call replaces it.
     */
    private static long SHALLOW_SIZE_OF = -1;

    /**
     * Becomes true once this member is known not to be fact hollow; this class never resets it, so
     * later base children skip the hollow check.
     */
    boolean                 notHollow = false;
    /**
     * Null until getOrCreateContainer first runs; sizeOf adds nothing for it while it is null.
     */
    private IBitmapOrTor bitmapOR;

    protected OlapNoBaseRegularMember(OlapBuilderContext ctx,
                                      OlapLevel memberLevel,
                                      @Nullable OlapMember parent,
                                      @Nullable String name,
                                      @Nullable OlapMemberKey key,
                                      @Nullable OlapMemberPropertiesValues properties) {
        super(ctx, memberLevel, parent, name, key, properties);
    }

    @Override
    public long sizeOf() {
        long size = super.sizeOf();
        if (bitmapOR != null) {
            size += bitmapOR.sizeOf(false);
        }
        return size;
    }

    @Override
    protected long shallowSizeOf() {
        return (SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this)));
    }

    public IBitmapOrTor getBitmapContainer() {
        return getOrCreateContainer();
    }

    @Override
    protected boolean needsBitmapAtOlapMemberLevel(OlapLevel level) {
        // Returns false for every level, because this member's bitmap comes from the OR container
        // filled by addBaseHierarchyChild.
        return false;
    }

    @Override
    public OlapBitmap getBaseMemberBitmap() {
        return getOrCreateContainer().asBitmap();
    }

    synchronized
    private IBitmapOrTor getOrCreateContainer() {
        if (bitmapOR == null) {
            bitmapOR = OlapBitmapAggregation.createOlapBitmapOrtor();
        }
        return bitmapOR;
    }

    @Override
    protected void addChildBitMap(OlapMember child) {
    }

    @Override
    public OlapMember addBaseHierarchyChild(OlapBuilderContext ctx, OlapMember mainHierChild) {
        // The child must belong to a different hierarchy, and that hierarchy must be the base one;
        // a violation of either rule is an internal error.
        if (mainHierChild.getHierarchy()==getHierarchy()) {
            throw new RuntimeException("internal error : inconsistent base child hierarchy (1) : this:"+ONames.uname4Log(this)+" child: " + ONames.uname4Log(mainHierChild));
        }
        if (!mainHierChild.getHierarchy().isBase()) {
            throw new RuntimeException("internal error : inconsistent base child hierarchy (2) : this:"+ONames.uname4Log(this)+" child: " + ONames.uname4Log(mainHierChild));
        }
        return doAddBaseHierarchyChild(ctx, mainHierChild);
    }

    public OlapMember doAddBaseHierarchyChild(OlapBuilderContext ctx, OlapMember mainHierChild) {
        // The child must expose a bitmap even though the parent-child branch below ORs only its
        // index.
        final OlapBitmap baseMemberBitmap = mainHierChild.getBaseMemberBitmap();
        if (baseMemberBitmap==null) {
            throw new RuntimeException("internal error : inconsistent base member index (null) : this:"+ONames.uname4Log(this)+" child: " + ONames.uname4Log(mainHierChild));
        }
        IBitmapOrTor bitmapOR = getOrCreateContainer();
        // For a parent-child base hierarchy, only the child's own index bit is ORed; for example,
        // index 42 adds just bit 42, not the child's full base bitmap.
        if (mainHierChild.getHierarchy().isParentChild()) {
            bitmapOR.addForOr(OlapBitmapFactory.createSingletonBitmapReadOnly(mainHierChild.getUniqueHierarchyMemberIndex()));
        } else {
            bitmapOR.addForOr(baseMemberBitmap);
        }
        if (ctx.isIncrLoad()) {
            // incremental load: the ancestors of the base child (up to the 'All') are indexed as well
            OlapMember baseAncestor = mainHierChild.getParent();
            while (baseAncestor!=null && !baseAncestor.isAll()) {
                bitmapOR.addForOr(OlapBitmapFactory.createSingletonBitmapReadOnly(baseAncestor.getUniqueHierarchyMemberIndex()));
                baseAncestor = baseAncestor.getParent();
            }
        }
        // Skipped once notHollow is true, since the state never changes back.
        if (!notHollow) {
            handleLastLevelHollow(ctx, mainHierChild);
        }
        // Forwards to the parent so the ancestors also receive the child, stopping at the top,
        // where getParent returns null.
        OlapMember parent = this.getParent();
        if (parent!=null) {
            parent.addBaseHierarchyChild(ctx, mainHierChild);
        }
        return mainHierChild;
    }

    private void handleLastLevelHollow(OlapBuilderContext ctx, OlapMember mainHierChild) {
        // A parent-child hierarchy on either side is never treated as fact hollow, so the flag is
        // set at once.
        if (mainHierChild.getHierarchy().isParentChild() || this.getHierarchy().isParentChild()) {
            notHollow = true;
            return;
        }
        final boolean isLastLevel = isLastLevel4Hollow();
        // Only last-level members track hollowness. The first non-All base child becomes the fact
        // indexing member. A later child that differs from it removes the hollow indexing and
        // marks this member not hollow.
        if (isLastLevel && !mainHierChild.isAll()) {
            final OlapMember factMember = getDefinedFactIndexingMember();
            if (factMember==null) {
                setFactIndexingMember(ctx, mainHierChild);
            } else if (!OlapMember.equal(factMember, mainHierChild)) {
                removeFactHollow(ctx);
                notHollow = true;
            }
        }
    }

    private boolean isLastLevel4Hollow() {
        // True only for a non-parent-child hierarchy that allows fact hollowness, at its last
        // level.
        return !this.getHierarchy().isParentChild() && this.getLevel().isLast() && this.getHierarchy().mightBeFactHollow();
    }

    @Override
    protected boolean mightBeFactHollow() {
        return isLastLevel4Hollow() || super.mightBeFactHollow();
    }

    @Override
    void handleFactHollowOnAddChild(OlapBuilderContext ctx, OlapMember child) {
        // Last-level members handle hollowness in handleLastLevelHollow instead, so the inherited
        // per-child handling is skipped.
        if (isLastLevel4Hollow()) {
            return;
        }
        super.handleFactHollowOnAddChild(ctx, child);
    }

    @Override
    public boolean forEachNoBaseTerminalMember(OlapMember baseMember, CdAction<OlapMember> action) {
        boolean ret = false;
        // The All member matches every base member; any other member matches only when the base
        // member's index bit is set in the accumulated bitmap.
        if (isAll() || getBaseMemberBitmap().getBit(baseMember.getUniqueHierarchyMemberIndex())) {
            for (OlapMember child : getChildren()) {
                ret |= child.forEachNoBaseTerminalMember(baseMember, action);
            }
            // If no child matched, this member is the deepest one containing the base member, so
            // the action runs on it. If a child matched, the action runs only below, on the
            // deepest matching descendants.
            if (!ret) {
                action.apply(this);
                ret = true;
            }
        }
        return ret;
    }

}
