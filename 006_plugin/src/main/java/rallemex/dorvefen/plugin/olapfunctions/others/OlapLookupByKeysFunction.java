/*
 * Looks up one member per key argument within a dimension, hierarchy or level and returns them as
 * a set. It reuses the key builders and the set-mode lookupByKey of OlapLookupByKeyFunction.
 * evalForCluster resolves the first argument the same way LookupByKey does and turns each further
 * argument into a key. It always calls the lookup with typed off and set mode on, so every key is
 * converted to the level key types and keys that match nothing are left out of the result.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.scalar.OlapListScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.util.Arrays;

/**
 * LookupByKeys(<Level or Dimension or Hierarchy>, <Member Key value>, ...): Returns the set of members
 * matching the given keys within the specified level, hierarchy or dimension. A list value is used as a
 * compound key.
 */
public class OlapLookupByKeysFunction extends OlapMdxNavigationFunction {
    /** Canonical name of this function */
    public static final String NAME = "LookupByKeys";

    /**
     * Two or more arguments, all keeping the inherited argument type.
     */
    public static final OlapFunctionArgs ARGS =
        new OlapFunctionArgs(2, Integer.MAX_VALUE) {
            @Override
            public OlapFunctionArgumentType getType(int pos) {
                switch (pos) {
                    default:
                        return super.getType(pos);
                }
            }
        }
    ;

    public OlapLookupByKeysFunction() {
        super(NAME, ARGS);
    }

    @Override public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        final OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension|level");
        OlapHierarchy hierarchy;
        OlapLevel level = null;

        if (arg0 instanceof OlapDimension) {
            hierarchy = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);

        } else if (arg0 instanceof OlapHierarchy) {
            hierarchy = (OlapHierarchy) arg0;

        } else if (arg0 instanceof OlapLevel) {
            level = (OlapLevel) arg0;
            hierarchy = level.getHierarchy();

        } else {
            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(
                context,
                0,
                "hierarchy|dimension|level",
                arg0.getFriendlyTypeName());
        }

        // One key per argument after the first; there is no TYPED option here, so every trailing
        // argument is treated as a key.
        OlapMemberKey[] key = new OlapMemberKey[args.size() - 1];

        for (int ii = 0; ii < key.length; ii++) {
            OlapScalarEntity scalar = args.asScalar(context, ii + 1);

            // A list scalar becomes one compound key and any other scalar a simple key:
            // LookupByKeys(level, 1, {2, 3}) gives two keys, 1 and the compound (2, 3).
            if (scalar instanceof OlapListScalarEntity) {
                OlapScalarEntity[] scalars = ((OlapListScalarEntity) scalar).asValue();
                key[ii] = OlapLookupByKeyFunction.createMultiKey(Arrays.asList(scalars), hierarchy.getDimension());
            } else {
                key[ii] = OlapLookupByKeyFunction.createSingleKey(scalar, hierarchy.getDimension());
            }
        }

        // Passing false for typed forces conversion to each level's key types, and true for set
        // mode returns a set even for a single key.
        return OlapLookupByKeyFunction.lookupByKey(context, args, hierarchy, level, key, false, true);
    }
}
// End OlapLookupByKeysFunction.java
