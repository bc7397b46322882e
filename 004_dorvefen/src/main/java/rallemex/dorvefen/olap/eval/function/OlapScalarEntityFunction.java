package rallemex.dorvefen.olap.eval.function;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;

/**
 * Function returning a scalar (number, string, boolean...); empty when there is no value.
 */
public abstract class OlapScalarEntityFunction extends OlapFunction {
    protected OlapScalarEntityFunction(String name, OlapFunctionArgs argsInfo) {
        super(name, argsInfo);
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public OlapScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The cast fails with a ClassCastException if the inherited evaluation yields a non-scalar
        // entity.
        return (OlapScalarEntity) super.evalForCluster(context, args);
    }

    /**
     * The shared empty instance, returned instead of Java null when there is no value.
     */
    public static OlapScalarEntity asEmpty() {
        return OlapEmptyEntity.INSTANCE;
    }
}
