/*
 * Resolves a member of a dimension, hierarchy or level from a key. The key can come from a member,
 * a member set, a measure or calculated member's value, or one or more scalar arguments.
 * evalForCluster turns the first argument into a hierarchy and an optional level, then builds an
 * OlapMemberKey array through createKey, createSingleKey and createMultiKey. It passes that array
 * to the package-visible lookupByKey, which looks up either the first key or every key into a set.
 * Each single lookup converts the key with convertLevelForKey, then scans levels under the schema
 * member filter or queries the hierarchy's range index.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.common.collection.CdVisitor;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * LookupByKey(<Level or Dimension or Hierarchy>, <Member Key value(s) or Member or Member Set>, [TYPED]):
 * Returns the member matching the key within the specified level, hierarchy or dimension. When a set of
 * members is given, their keys are looked up and a set is returned. With TYPED the key values are used
 * as they are, otherwise they are converted to the type of the level keys.
 */
public class OlapLookupByKeyFunction extends OlapMdxNavigationFunction {
    /** Canonical name of this function */
    public static final String NAME = "LookupByKey";

    /**
     * Accepts two or more arguments with no upper bound; every position keeps the inherited
     * argument type, since the switch has only a default branch.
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

    public OlapLookupByKeyFunction() {
        super(NAME, ARGS);
    }

    /**
     * Always returns a one-element array: one scalar gives a simple key, several give one compound
     * key, so LookupByKey(level, 2024, 3) yields a single key built from both values, not two
     * keys. An empty list also goes to the compound branch.
     */
    private static OlapMemberKey[] createKey(List<OlapScalarEntity> scalars, OlapDimension dimension) {
        if (scalars.size() == 1) {
            return new OlapMemberKey[]{createSingleKey(scalars.get(0), dimension)};
        } else {
            return new OlapMemberKey[]{createMultiKey(scalars, dimension)};
        }
    }

    /**
     * The input type comes from the scalar's XMLA type, while the value is passed through the
     * dimension's adaptKeyValue; the scalar's value must be Comparable or the cast throws.
     */
    static OlapMemberKey createSingleKey(OlapScalarEntity scalar, OlapDimension dimension) {
        final OlapBuilderInputType inputType = OlapBuilderInputType.findByXmlaType(scalar.getXmlaType(null));
        final Comparable convertedKeyValue = dimension.adaptKeyValue((Comparable) scalar.asValue());

        return OlapMemberKey.create(inputType, convertedKeyValue);
    }

    /**
     * Builds one compound key whose parts keep argument order, each with its own input type and
     * adapted value, so part i of the key corresponds to scalars.get(i).
     */
    static OlapMemberKey createMultiKey(List<OlapScalarEntity> scalars, OlapDimension dimension) {
        OlapBuilderInputType[] inputTypes = new OlapBuilderInputType[scalars.size()];
        Comparable[] convertedKeyValues = new Comparable[scalars.size()];

        for (int idx = 0; idx < scalars.size(); idx++) {
            final OlapScalarEntity scalar = scalars.get(idx);
            final OlapBuilderInputType inputType = OlapBuilderInputType.findByXmlaType(scalar.getXmlaType(null));
            final Comparable convertedKeyValue = dimension.adaptKeyValue((Comparable) scalar.asValue());
            inputTypes[idx] = inputType;
            convertedKeyValues[idx] = convertedKeyValue;
        }

        return OlapMemberKey.create(inputTypes, convertedKeyValues);
    }

    @Override public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        final OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension|level");

        // TYPED is only looked for in the last argument and only when there are more than two
        // arguments, so with exactly two arguments the key is always converted to the level key
        // types.
        final boolean typed = args.size() > 2
            && args.toOptionalOptionX(context, args.size() - 1, new OlapOption[]{OlapOption.TYPED}) == OlapOption.TYPED;
        boolean isSet = false;
        OlapHierarchy hierarchy;
        OlapLevel level = null;

        // A dimension is narrowed to its single hierarchy; a level fixes both the hierarchy and
        // the only level searched, while for a dimension or hierarchy level stays null and every
        // non-All level may be searched.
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

        OlapMemberKey[] key = null;

        OlapEntity sec = args.getNonMissingArgEntity(context, 1, "member");
        // Measure and calculated members are not looked up by their own key: their evaluated value
        // becomes the key instead, in the else branch.
        if (!(sec instanceof OlapMeasureMember) && !(sec instanceof OlapCalculatedMember)) {
            if (sec instanceof OlapMember) {
                key = new OlapMemberKey[]{((OlapMember) sec).getKey()};
            } else {
                // When the second argument is neither a member nor convertible to a set, toSet is
                // null and key stays null, so the scalar path below collects the key values from
                // the remaining arguments.
                OlapTupleSet<? extends OlapTuple> toSet = args.toSetIfApplicable(context, 1);
                if (toSet != null) {
                    List<OlapMemberKey> keys = new ArrayList<OlapMemberKey>();
                    OlapIterator<? extends OlapTuple> tuples = toSet.getIterator(false);
                    // The iterator is reset before reading; next returning null marks the end of
                    // the set.
                    tuples.reset();
                    OlapTuple tuple;
                    while ((tuple = (OlapTuple) tuples.next()) != null) {
                        // Any tuple that is not a single member aborts the whole lookup with a
                        // type mismatch; the members' keys are collected in set order.
                        if (!(tuple instanceof OlapMember)) {
                            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(
                                context,
                                0,
                                "member-set",
                                arg0.getFriendlyTypeName());
                        }
                        keys.add(((OlapMember) tuple).getKey());
                    }
                    key = keys.toArray(new OlapMemberKey[keys.size()]);
                    // Marks the call as set mode so every collected key is looked up and a set is
                    // returned, even when the set holds one member.
                    isSet = true;
                }
            }
        } else {
            OlapScalarEntity value = args.toValue(context, 1, "scalar");

            // An MDX null value gives a null result without any lookup.
            if (value.isMdxNull()) {
                return (asNull());
            }

            key = createKey(List.of(value), hierarchy.getDimension());
        }

        // Reached only for plain scalar key values: for LookupByKey(level, 2024, 3, TYPED) the
        // size is 4, getKeys reads arguments 1 and 2, and createKey builds one compound key from
        // them.
        if (key == null) {
            key = createKey(getKeys(context, args, typed), hierarchy.getDimension());
        }

        return (lookupByKey(context, args, hierarchy, level, key, typed, isSet));
    }

    /**
     * Collects the scalar arguments from position 1 up to, but not including, the trailing TYPED
     * option when present.
     */
    private static List<OlapScalarEntity> getKeys(GFContext context, GFFunctionArgs args, boolean typed) {
        List<OlapScalarEntity> keys = new ArrayList<OlapScalarEntity>();
        int size = args.size() - (typed ? 1 : 0);
        for (int idx = 1; idx < size; idx++) {
            OlapScalarEntity key = args.asScalar(context, idx);
            keys.add(key);
        }
        return keys;
    }

    /**
     * @param hierarchy Hierarchy to search
     * @param olapLevel Hierarchy level where the key is known to be found
     * @param key Key values to look up
     * @param typed Whether the key values are used as they are, otherwise they are converted to the level key types
     * @param asSet Whether all keys are looked up and returned as a set, otherwise only the first key is looked up
     *
     * @return the matching member (or set of members) or {@code asNull()}
     */
    static OlapNonScalarEntity lookupByKey(
        GFContext context,
        GFFunctionArgs args,
        OlapHierarchy hierarchy,
        @Nullable
        OlapLevel olapLevel,
        OlapMemberKey[] key,
        boolean typed,
        boolean asSet) {
        // Outside set mode only the first key is used, and the result is the member or null.
        if (!asSet) {
            return lookupByKey(context, args, hierarchy, olapLevel, key[0], typed);
        } else {
            // Keys that find nothing are dropped, so the returned set can be smaller than the key
            // array, or empty, and it keeps the order of the keys.
            List<OlapMember> members = new ArrayList<OlapMember>();
            for (int ii = 0; ii < key.length; ii++) {
                OlapEntity member = lookupByKey(context, args, hierarchy, olapLevel, key[ii], typed);
                if (member instanceof OlapMember) {
                    members.add((OlapMember) member);
                }
            }
            return OlapSetFactory.instance(members);
        }
    }

    private static OlapNonScalarEntity lookupByKey(GFContext context, GFFunctionArgs args, OlapHierarchy hierarchy, @Nullable OlapLevel olapLevel, OlapMemberKey key, boolean typed) {
        // A one-slot array lets the anonymous visitor below store the match, since a local
        // variable it captures must be effectively final.
        final OlapMember[] foundMember = new OlapMember[1];
        final Object keyValue = key.asJavaNativeValue();

        // Without a range index the levels are scanned in getLevels order and the first level
        // yielding an accepted member wins; with one, the hierarchy resolves the key directly.
        if (!hierarchy.canIndexByRange()) {
            final IOlapSchemaPermission schemaPermissions = args.getSchemaPermissionsWithoutPerspective(context);
            // The member filter comes from the schema permissions without the perspective; a null
            // filter accepts every member.
            final OlapMemberFilter memberFilter = schemaPermissions.getDimensionsPermissions(args.getCube(context)).getMemberFilter();

            for (OlapLevel level : hierarchy.getLevels()) {
                // The All level never takes part, and when a level was given only that level is
                // searched.
                if ((olapLevel == null
                        || olapLevel == level)
                    && !level.isAll()) {
                    final Object actualKeyValue = convertLevelForKey(level, keyValue, typed);

                    // A null converted value means the key does not fit this level's key types, so
                    // the level is skipped rather than failing the call.
                    if (actualKeyValue != null) {
                        level.forEachMatchingKeyValue(args.getErrorContext(context), actualKeyValue, new CdVisitor<OlapMember>() {
                            @Override public boolean visit(OlapMember olapMember) {
                                if (memberFilter == null
                                        || memberFilter.isAccepting(olapMember)) {
                                    foundMember[0] = olapMember;
                                    // Returning false stops the visit at the first accepted
                                    // member; returning true keeps looking past members the filter
                                    // rejects.
                                    return false;
                                }
                                return true;
                            }
                        });
                    }
                }

                // Stops scanning further levels once a member was found, so a later level holding
                // the same key is never reached.
                if (foundMember[0] != null) {
                    break;
                }
            }
        } else {
            // Conversion uses the key types of the last level even when another level was given.
            final Object actualKeyValue = convertLevelForKey(hierarchy.getLastLevel(), keyValue, typed);

            if (actualKeyValue == null) {
                return (asNull());
            }

            OlapMember[] members = hierarchy.lookupMemberByRange(actualKeyValue, olapLevel);
            // Zero matches and more than one match both give null, so an ambiguous key never
            // returns an arbitrary member.
            if (members.length != 1) {
                return (asNull());
            }
            foundMember[0] = members[0];
        }

        return (asNullable(foundMember[0]));
    }

    @Nullable
    private static Object convertLevelForKey(OlapLevel level, Object keyValue, boolean typed) {
        if (typed) {
            return (keyValue);
        }

        final OlapBuilderInputType[] keyType = level.getMemberKeyType();
        if (keyType == null) {
            return null;
        }

        try {
            // A compound key arrives as an array: a level with two key types accepts a two-element
            // array, converting element i with type i, and rejects a three-element one.
            if (keyValue.getClass().isArray()) {
                if (keyType.length != Array.getLength(keyValue)) {
                    return null;
                } else {
                    final Comparable[] values = new Comparable[keyType.length];

                    for (int i = 0; i < keyType.length; i++) {
                        final OlapBuilderInputType type = keyType[i];
                        values[i] = type.getTypeConverter().toJavaNativeValue(NAME, Array.get(keyValue, i));
                    }
                    return values;
                }
            } else {
                // A single value is converted with the first key type only.
                return keyType[0].getTypeConverter().toJavaNativeValue(NAME, keyValue);
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
// End OlapLookupByKeyFunction.java
