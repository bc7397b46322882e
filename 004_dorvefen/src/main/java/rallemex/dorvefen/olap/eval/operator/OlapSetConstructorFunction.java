package rallemex.dorvefen.olap.eval.operator;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapNonScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * {a, b, ...}: the set of the tuples of its members, tuples and sets, in order (duplicates kept,
 * nulls skipped).
 */
public class OlapSetConstructorFunction extends OlapNonScalarEntityFunction {
    public static final String NAME = "{}";

    public OlapSetConstructorFunction() {
        // Zero arguments are accepted, so {} is the empty set.
        super(NAME, new OlapFunctionArgs(0, Integer.MAX_VALUE) {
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
        List<OlapTuple> tuples = new ArrayList<>();
        for (int ii = 0; ii < args.size(); ii++) {
            OlapEntity entity = args.getNonMissingArgEntity(context, ii, "set");
            // MDX null arguments are dropped rather than rejected, so {a, null, b} gives the
            // tuples of a and b.
            if (entity.isMdxNull()) {
                continue;
            }
            // The first argument that cannot become a set ends the whole construction with an
            // error naming its position.
            if (!entity.isToSetApplicable(context)) {
                return args.onFunctionArgTypeMismatchError(context, ii, "set", entity.getFriendlyTypeName());
            }
            // Duplicates are kept, unlike the + union: {a, a} holds a twice.
            tuples.addAll(entity.toSet(context).asTupleList().getTuples());
        }
        return OlapSetFactory.instance(tuples);
    }
}
