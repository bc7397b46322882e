package rallemex.dorvefen.olap.eval.function.mdx.member;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

/**
 * Ancestor(member, level) and Ancestor(member, distance): argument 1 is a level or a number of
 * steps up the hierarchy (0 gives the member itself).
 */
public abstract class OlapAbstractAncestorFunction extends OlapNonScalarEntityFunction {
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(2) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            // Argument 1 is typed VALUE because it may be either a level or a number. Which one it
            // is gets checked at evaluation.
            return pos == 1 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    protected OlapAbstractAncestorFunction(String name, OlapFunctionArgs args) {
        super(name, args);
    }

    /**
     * The ancestor member, or MDX null when there is none (member null, distance past the root,
     * level below the member).
     */
    protected OlapEntity doEvalAncestorForCluster(GFContext context, GFFunctionArgs args) {
        // A null member gives MDX null before argument 1 is even evaluated.
        OlapMember member = args.toMember(context, 0, true);
        if (member == null) {
            return OlapNullEntity.INSTANCE;
        }
        OlapEntity levelOrDistance = args.getNonMissingArgEntity(context, 1, "level|numeric");
        OlapMember ancestor;
        if (levelOrDistance instanceof OlapLevel level) {
            ancestor = member.getAncestor(level);
        } else if (levelOrDistance instanceof OlapNumericEntity distance) {
            ancestor = member;
            // This goes up one parent per step and stops early at the root, which gives MDX null.
            // A distance of 0 or less returns the member itself. For example, a distance of 2 from
            // a day gives the parent of its month.
            for (int ii = distance.intValue(); ii > 0 && ancestor != null; ii--) {
                ancestor = ancestor.getParent();
            }
        } else {
            // Anything other than a level or a number is a type error on argument 1.
            return args.onFunctionArgTypeMismatchError(context, 1, "level|numeric", levelOrDistance.getFriendlyTypeName());
        }
        return ancestor != null ? ancestor : OlapNullEntity.INSTANCE;
    }
}
