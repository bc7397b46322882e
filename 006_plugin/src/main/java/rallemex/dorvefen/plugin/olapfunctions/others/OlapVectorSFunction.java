package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Olap Vector Function Call Creating vector with static comparable values.
 * <p/>
 * The vector keeps the order of the given values; empty values are skipped.
 * <p/>
 * You can create it from the MDX
 * <pre>
 * VectorS('2011','2012','2013')
 * </pre>
 * The function API is
 * <pre>
 * VectorS(value1, value2,..)
 * </pre>
 * <p/>
 */
public class OlapVectorSFunction extends OlapScalarEntityFunction {
    public final static String NAME = "VectorS";
    public final static OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return OlapFunctionArgumentType.VALUE;
        }
    };

    public OlapVectorSFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        int size = args.size();

        // Empty arguments are skipped, so the vector may be shorter than the argument list and may
        // be empty.
        List<Comparable> values = new ArrayList<Comparable>();
        for (int idx = 0; idx < size; idx++) {
            OlapScalarEntity value;
            // The null check uses the raw entity; the value is converted only for arguments that
            // are not empty.
            OlapEntity entity = args.getNonMissingArgEntity(context, idx, "numeric");
            if (!entity.isMdxNull()) {
                value = args.toValue(context, idx, "scalar");
                Object o = value.asValue();
                // Only values implementing Comparable are stored, since the result vector holds
                // comparables; the first other value ends the call with an error.
                if (!(o instanceof Comparable)) {
                    return (OlapScalarEntity) onFunctionArgTypeMismatchError(context, idx, "comparable", o.getClass().getSimpleName());
                }

                values.add((Comparable)o);
            }
        }

        return (OlapScalarEntity) new OlapComparableVectorEntity(values, true);
    }
}
