package rallemex.dorvefen.olap.eval.function;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;

/**
 * Function whose result may be a scalar or not, depending on its arguments (e.g. Generate).
 */
public abstract class OlapEntityFunction extends OlapFunction {
    protected OlapEntityFunction(String name, OlapFunctionArgs argsInfo) {
        super(name, argsInfo);
    }

    @Override
    public boolean isScalar() {
        // Reported as non-scalar even when a call yields a scalar, since the type depends on the
        // arguments.
        return false;
    }

    public static OlapEntity asNull() {
        // The shared null entity, not a new instance per call.
        return OlapNullEntity.INSTANCE;
    }
}
