/*
 * Resolves a child entity from a single name under a member, level, hierarchy or dimension.
 * evalForCluster turns the second argument into a one-part identifier, then dispatches on the
 * first argument's type. Members search their children, levels and hierarchies use their own MDX
 * identifier lookup, and dimensions are first narrowed to their only hierarchy. Each branch
 * applies the context's dimension permissions, and a lookup that finds nothing yields null through
 * asNullable rather than an error.
 */
package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.mdx.member.OlapMdxNavigationFunction;

/**
 * LookupByName(<Hierarchy or Dimension or Level or Member>, <name>): Looks up an entity by its name.
 * For a member, the lookup is done among its children.
 */
public class OlapLookupByNameFunction extends OlapMdxNavigationFunction {
    /** Canonical name of this function */
    public static final String NAME = "LookupByName";

    /**
     * Exactly two arguments; the second is declared as a value, so the name can come from an
     * expression, while the first keeps the inherited type.
     */
    public static final OlapFunctionArgs ARGS =
        new OlapFunctionArgs(2) {
            @Override
            public OlapFunctionArgumentType getType(int pos) {
                //noinspection SwitchStatementWithoutDefaultBranch
                switch (pos) {
                case 1:
                    return OlapFunctionArgumentType.VALUE;
                }

                return super.getType(pos);
            }
        }
    ;

    public OlapLookupByNameFunction() {
        super(NAME, ARGS);
    }

    @Override public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        final OlapEntity arg0 = args.getNonMissingArgEntity(context, 0, "hierarchy|dimension|level|member");

        // The whole string becomes the only part of the identifier, so it is matched as one name.
        final OlapEntityIdentifier name = new OlapEntityIdentifier(new String[]{args.toValue(context, 1, "name").asString()});

        final OlapNameContext nameContext = context.getNameContext();
        final IOlapDimensionsPermission permissions = context.getDimensionsPermissions();

        // Members are checked first: a member's children are filtered by the member filter and the
        // first child the name part identifies is returned.
        if (arg0 instanceof OlapMember) {
            final OlapMember member = (OlapMember) arg0;
            final OlapEntityIdentifierPart part = name.getPart(0);

            final OlapMember lookup = member.lookupChildByMdxIdentifier(
                nameContext,
                permissions.getMemberFilter(),
                m -> part.isIdentifying(nameContext, m));
            return (asNullable(lookup));
        }

        // A level resolves the name itself and receives the whole permissions object rather than
        // only the member filter.
        if (arg0 instanceof OlapLevel) {
            final OlapLevel level = (OlapLevel) arg0;
            return (asNullable(level.lookupEntityByMdxIdentifier(nameContext, permissions, name)));
        }

        final OlapHierarchy hierarchy;
        if (arg0 instanceof OlapDimension) {
            // A dimension must resolve to its single hierarchy before the hierarchy lookup below
            // applies.
            hierarchy = args.toOnlyHierarchy(context, 0, (OlapDimension) arg0);
        } else if (arg0 instanceof OlapHierarchy) {
            hierarchy = (OlapHierarchy) arg0;
        } else {
            // Anything other than a member, level, dimension or hierarchy is reported as a type
            // mismatch.
            return (OlapNonScalarEntity) args.onFunctionArgTypeMismatchError(
                context,
                0,
                "hierarchy|dimension|level|member",
                arg0.getFriendlyTypeName());
        }

        return (asNullable(hierarchy.lookupEntityByMdxIdentifier(nameContext, permissions, name)));
    }
}
// End OlapLookupByNameFunction.java
