package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

/**
 * Calls a static Java method (or reads a static field, or calls a constructor) named by a module
 * call such as J!java.lang.Math.max(1, 2).
 */
public class OlapJavaModuleMethodHelper extends OlapJavaMethodHelper {
    /**
     * Method name that selects a constructor instead of a static method.
     */
    private static final String CONSTRUCTOR = "<constructor>";

    private final OlapMethodCallInstr instr;

    public OlapJavaModuleMethodHelper(OlapMethodCallInstr instr, boolean isField) {
        super(instr, isField);
        this.instr = instr;
    }

    @Override
    protected String getCallNotation() {
        return "!";
    }

    @Nullable
    @Override
    protected Object doExecuteForField(GFContext context, GFTupleEvaluator cache) throws NoSuchFieldException, IllegalAccessException {
        // get(null) reads a static field; on an instance field it throws NullPointerException.
        return lookupJavaField(instr.getResolvedClazz(), instr.getResolvedMethodName()).get(null);
    }

    @Nullable
    @Override
    protected Object doExecuteForNoArgMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Class<?> clazz = instr.getResolvedClazz();
        String name = instr.getResolvedMethodName();
        // With no argument, this resolves the public no-arg constructor or the parameterless
        // method, again on every execution.
        OlapJavaMethod method = CONSTRUCTOR.equals(name) ? lookupJavaConstructor(clazz) : lookupJavaMethod(clazz, name);
        return method.invoke(null);
    }

    @Nullable
    @Override
    protected Object doExecuteForMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Class<?> clazz = instr.getResolvedClazz();
        String name = instr.getResolvedMethodName();
        // Arguments are evaluated before the lookup, because the overload is chosen from their
        // values.
        OlapScalarEntity[] params = OlapMethodCallInstr.executeArgs(context, cache, gfArgs);
        OlapJavaMethod method = CONSTRUCTOR.equals(name) ? lookupJavaConstructor(clazz, params) : lookupJavaMethod(clazz, name, params);
        Object[] args = convertScalarEntityParamsToJavaNativeValues(location, method, params);
        // The null receiver means only static methods and constructors can be called this way.
        return method.invoke(null, args);
    }
}
