package rallemex.dorvefen.olap.eval.function;

import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;

import org.jetbrains.annotations.Nullable;

/**
 * Function returning a member, tuple, set, level... (MDX null when there is none).
 */
public abstract class OlapNonScalarEntityFunction extends OlapFunction {
    protected OlapNonScalarEntityFunction(String name, OlapFunctionArgs argsInfo) {
        super(name, argsInfo);
    }

    @Override
    public boolean isScalar() {
        return false;
    }

    @Override
    public OlapNonScalarEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // The cast fails with a ClassCastException if the inherited evaluation yields a scalar, so
        // subclasses must produce non-scalar entities or the MDX null.
        return (OlapNonScalarEntity) super.evalForCluster(context, args);
    }

    /**
     * The shared MDX null instance, returned instead of Java null so callers never need a null
     * check.
     */
    public static OlapNonScalarEntity asNull() {
        return OlapNullEntity.INSTANCE;
    }

    /**
     * The entity itself, MDX null when there is none.
     */
    public static OlapNonScalarEntity asNullable(@Nullable OlapNonScalarEntity entity) {
        return entity != null ? entity : asNull();
    }
}
