package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.shared.schema.S_BitSetTupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_FactSubCube;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.index.bitmap.tor.OlapBitmapTor;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The filters an MDX request puts on the rows of one fact page: the permissions of the role, the
 * slicer and sub-select members, and the defaults of the role on the hierarchies the tuple, slicer
 * and sub-select leave free. The tuple's own hierarchies override the slicer and the defaults.
 */
public class N_MdxRequestBitmapCache {

    private final N_FactPage factPage;
    private final S_TupleDimensionality slicerAndSubDim;
    /**
     * Fixed from the context given at construction.
     */
    private final boolean emptyDefaults;

    /**
     * Double-checked init. Each bitmap is written before its volatile flag, so a reader seeing the
     * flag true also sees the bitmap.
     */
    private volatile boolean permissionsResolved;
    @Nullable
    private volatile OlapBitmap permissions;

    private volatile boolean subSelectResolved;
    @Nullable
    private volatile OlapBitmap subSelect;

    public N_MdxRequestBitmapCache(N_MdxRequestContext context, N_FactPage factPage) {
        this.factPage = factPage;
        // Starts with no hierarchies and adds those of the slicer and the sub-select, if present.
        S_TupleDimensionality dim = S_BitSetTupleDimensionality.ZERO;
        S_FactSubCube slicer = context.getSlicer();
        if (slicer != null) {
            dim = dim.union(slicer.getTupleDimensionality());
        }
        S_FactSubCube subSelectCube = context.getSubSelect();
        if (subSelectCube != null) {
            dim = dim.union(subSelectCube.getTupleDimensionality());
        }
        this.slicerAndSubDim = dim;
        this.emptyDefaults = !context.hasDefaults();
    }

    public boolean emptyDefaults() {
        return emptyDefaults;
    }

    public S_TupleDimensionality getSlicerAndSubDim() {
        return slicerAndSubDim;
    }

    /**
     * Adds the request filters for a tuple of the given hierarchies; the overwritten hierarchies
     * (e.g. by a calculated measure) are not filtered at all.
     */
    public void addToTor(N_MdxRequestContext context, IBitmapAndTor andTor, OlapTupleDimensionality tupleDimensionality,
                         @Nullable S_TupleDimensionalityDef overwrittenHierarchies) {
        // Permissions and sub-select are resolved once, from the first context given. Later calls
        // with another context reuse those bitmaps.
        OlapBitmap perms = getPermissions(context);
        if (perms != null) {
            andTor.add(perms);
        }

        // The tuple's hierarchies plus the overwritten ones. The slicer is filtered by this set,
        // and with the slicer and sub-select hierarchies it bounds where defaults apply.
        S_TupleDimensionality free = new S_BitSetTupleDimensionality(tupleDimensionality.getWords());
        if (overwrittenHierarchies != null) {
            free = free.union(overwrittenHierarchies.getTupleDimensionality());
        }

        S_FactSubCube slicer = context.getSlicer();
        if (slicer != null) {
            addSubCube(context, andTor, slicer, free);
        }

        // Unlike the slicer, which is solved per tuple, the sub-select has no tuple filter, so one
        // bitmap serves every tuple.
        OlapBitmap sub = getSubSelect(context);
        if (sub != null) {
            andTor.add(sub);
        }

        if (!emptyDefaults) {
            context.addDefaults(free.union(slicerAndSubDim), member -> {
                // Only standard members contribute a row bitmap.
                if (member.isStandard()) {
                    OlapBitmap bitmap = factPage.getForRead(member);
                    // Null: its hierarchy does not index this page (e.g. no facts link), no constraint.
                    if (bitmap != null) {
                        andTor.add(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Null adds nothing. Each sub-cube is solved with no tuple filter.
     */
    public void addToTor(N_MdxRequestContext context, IBitmapAndTor andTor, @Nullable List<S_RequestSubCubeDef> subCubes) {
        if (subCubes == null) {
            return;
        }
        for (S_RequestSubCubeDef subCube : subCubes) {
            addSubCube(context, andTor, subCube.getSubCube(), null);
        }
    }

    private void addSubCube(N_MdxRequestContext context, IBitmapAndTor andTor, S_FactSubCube subCube,
                            @Nullable S_TupleDimensionality filterTupleDim) {
        OlapBitmapTor tor = subCube.createBitmapTor(context, factPage, filterTupleDim);
        // An empty tor is skipped, leaving the rows unconstrained by this sub-cube.
        if (!tor.isEmpty()) {
            andTor.add(tor.solve(factPage.getNumberOfRows()));
        }
    }

    /**
     * Null when the context gives no permission bitmap for this page; no permission filter is then
     * added.
     */
    @Nullable
    private OlapBitmap getPermissions(N_MdxRequestContext context) {
        if (!permissionsResolved) {
            synchronized (this) {
                if (!permissionsResolved) {
                    permissions = context.getPermissionsBitmap(factPage);
                    permissionsResolved = true;
                }
            }
        }
        return permissions;
    }

    @Nullable
    private OlapBitmap getSubSelect(N_MdxRequestContext context) {
        if (!subSelectResolved) {
            synchronized (this) {
                if (!subSelectResolved) {
                    S_FactSubCube subSelectCube = context.getSubSelect();
                    if (subSelectCube != null) {
                        OlapBitmapTor tor = subSelectCube.createBitmapTor(context, factPage, null);
                        // An empty tor is cached as null, so nothing is added for the sub-select.
                        subSelect = tor.isEmpty() ? null : tor.solve(factPage.getNumberOfRows());
                    }
                    subSelectResolved = true;
                }
            }
        }
        return subSelect;
    }
}
