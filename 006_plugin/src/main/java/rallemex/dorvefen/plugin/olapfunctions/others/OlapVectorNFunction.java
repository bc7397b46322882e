package rallemex.dorvefen.plugin.olapfunctions.others;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapScalarEntityFunction;

import gnu.trove.TDoubleArrayList;

/**
 * Olap Vector Function Call Creating vector with static numeric values.
 * <p/>
 * The vector keeps the order of the given values.
 * <p/>
 * You can create it from the MDX
 * <pre>
 * VectorN(2,5,10)
 * </pre>
 * The function API is
 * <pre>
 * VectorN(value1, value2,...[, INCLUDEEMPTY | EXCLUDEEMPTY])
 * </pre>
 * <p/>
 * The function values are concatenated sequentially; empty values are added
 * as 0 unless EXCLUDEEMPTY is given.
 * The following option is valid for this function
 * <li>{@link rallemex.dorvefen.olap.entity.option.OlapOption#INCLUDEEMPTY}
 * <li>{@link rallemex.dorvefen.olap.entity.option.OlapOption#EXCLUDEEMPTY}
 * <p/>
 */
public class OlapVectorNFunction extends OlapScalarEntityFunction {
    public final static String NAME = "VectorN";
    /**
     * Accepts any number of arguments, with at least one; each is taken as a value.
     */
    public final static OlapFunctionArgs ARGS = new OlapFunctionArgs(1, Integer.MAX_VALUE) {
        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return OlapFunctionArgumentType.VALUE;
        }
    };

    public OlapVectorNFunction() {
        super(NAME, ARGS);
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        int size = args.size();

        // The last argument may be an empty-handling option; when present it is not part of the
        // vector, so the loop stops one argument earlier.
        OlapOption option = args.toOptionalOptionX(context, args.size() - 1,
                OlapOption.EXCLUDEEMPTY, OlapOption.INCLUDEEMPTY);
        if (option != null) {
            size--;
        }

        // With no option, empties are included as 0.
        boolean includeEmpty = option == null || option == OlapOption.INCLUDEEMPTY;

        TDoubleArrayList values = new TDoubleArrayList(size);

        double value;
        for (int idx = 0; idx < size; idx++) {
            OlapEntity entity = args.getNonMissingArgEntity(context, idx, "numeric");
            if (entity.isMdxNull()) {
                if (!includeEmpty)
                    continue;

                value = 0;
            } else {
                // Every type mismatch is reported against argument position 1, whatever the loop
                // index.
                value = args.toNumericX(
                        context,
                        1,
                        entity).doubleValue();
            }
            values.add(value);
        }

        return (OlapScalarEntity) new OlapDoubleVectorEntity(values.toNativeArray());
    }
}
