package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * Calls a method (or reads a field) on the Java value of an MDX expression. The first argument
 * node is that object; the method arguments follow.
 */
public class OlapJavaObjectMethodHelper extends OlapJavaMethodHelper {
    public OlapJavaObjectMethodHelper(OlapJavaObjectMethodCallInstr instr, boolean isField) {
        super(instr, isField);
    }

    @Override
    protected String getCallNotation() {
        return "->";
    }

    private Object thisObject(GFContext context, GFTupleEvaluator cache) {
        // The object expression is evaluated again on every field read or method call.
        OlapEntity entity = gfArgs[0].execute(context, cache);
        // Members are looked up on the runtime class of this value, so the same MDX call can
        // resolve differently for different values.
        return entity.asJavaNativeValue(Object.class);
    }

    @Nullable
    @Override
    protected Object doExecuteForField(GFContext context, GFTupleEvaluator cache) throws NoSuchFieldException, IllegalAccessException {
        Object object = thisObject(context, cache);
        return lookupJavaField(object.getClass(), getMethodName()).get(object);
    }

    /**
     * Only the object node: no method argument.
     */
    @Nullable
    @Override
    protected Object doExecuteForNoArgMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Object object = thisObject(context, cache);
        return lookupJavaMethod(object.getClass(), getMethodName()).invoke(object);
    }

    @Nullable
    @Override
    protected Object doExecuteForMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        Object object = thisObject(context, cache);
        // Drops slot 0, the object: [x, a, b] gives [a, b].
        GFNode[] argNodes = Arrays.copyOfRange(gfArgs, 1, gfArgs.length);
        // With only the object node, the call takes the parameterless lookup.
        if (argNodes.length == 0) {
            return lookupJavaMethod(object.getClass(), getMethodName()).invoke(object);
        }
        OlapScalarEntity[] params = OlapMethodCallInstr.executeArgs(context, cache, argNodes);
        OlapJavaMethod method = lookupJavaMethod(object.getClass(), getMethodName(), params);
        // Conversion happens after the overload is chosen, so it uses that method's parameter
        // types.
        return method.invoke(object, convertScalarEntityParamsToJavaNativeValues(location, method, params));
    }
}
