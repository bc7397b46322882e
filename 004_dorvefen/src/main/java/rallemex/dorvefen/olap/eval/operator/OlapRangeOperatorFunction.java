package rallemex.dorvefen.olap.eval.operator;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;

/**
 * from:to, the members of a level from one member to another (a null end leaves the range open on
 * that side).
 */
public class OlapRangeOperatorFunction extends OlapNonScalarEntityFunction {
    public OlapRangeOperatorFunction() {
        super(OlapOperatorName.RANGE.mdx(), new OlapFunctionArgs(2) {
            @Override
            public OlapFunctionArgumentType getType(int pos) {
                return OlapFunctionArgumentType.ENTITY;
            }
        });
    }

    @Override
    public boolean isPostFixed() {
        return false;
    }

    @Override
    public String getMdxGroupName() {
        return "Operator";
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Either end may come back null, which leaves the range open on that side, so the level
        // check below only runs when both ends are given.
        OlapMember from = args.toMember(context, 0, true);
        OlapMember to = args.toMember(context, 1, true);
        // Both ends must belong to the same level; a mismatch is reported against argument 1, the
        // "to" operand, naming both levels.
        if (from != null && to != null && !from.getLevel().equals(to.getLevel())) {
            return args.onFunctionError(context, 1, OlapErrorCode.TYPE_MISMATCH, "member of level " + from.getLevel().getName(args.getNameContext(context)), "member of level " + to.getLevel().getName(args.getNameContext(context)));
        }
        OlapEntity range = OlapLevel.range(args.getMemberFilter(context), from, to);
        // The cast relies on OlapLevel.range giving a non-scalar entity; any other result fails
        // here with a ClassCastException.
        return (OlapNonScalarEntity) range;
    }
}
