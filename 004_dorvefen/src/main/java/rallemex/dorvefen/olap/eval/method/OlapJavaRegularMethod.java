package rallemex.dorvefen.olap.eval.method;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a Java method; its class must be allowed (see OlapJavaMethod.setup).
 */
public class OlapJavaRegularMethod extends OlapJavaMethod {
    private final Method method;
    private final Class<Object>[] paramTypes;

    @SuppressWarnings("unchecked")
    public OlapJavaRegularMethod(Method method) throws NoSuchMethodException {
        // Checked before setAccessible, so a refused method is never made accessible.
        assertAuthorized(method.getDeclaringClass(), method.getName(), method.toString());
        method.setAccessible(true);
        this.method = method;
        // Unchecked cast: the array of Class<?> values is only relabelled, not converted.
        this.paramTypes = (Class<Object>[]) method.getParameterTypes();
    }

    @Override
    public String getName() {
        return method.getName();
    }

    @Override
    public Class<Object>[] getParamTypes() {
        return paramTypes;
    }

    @Override
    public Object invoke(@Nullable Object obj, Object... args) throws InvocationTargetException, IllegalAccessException {
        // Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
        return method.invoke(obj, args);
    }

    @Override
    public String toString() {
        return method.toString();
    }
}
