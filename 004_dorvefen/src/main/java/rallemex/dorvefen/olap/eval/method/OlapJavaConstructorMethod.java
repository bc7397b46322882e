/*
 * Wraps a reflected constructor so that it can be called through the same interface as an ordinary
 * Java method. The declaring class is checked against the allow lists before the wrapper is
 * created. Invoking the wrapper ignores the target object and creates a new instance from the
 * arguments.
 */
package rallemex.dorvefen.olap.eval.method;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.Nullable;

public class OlapJavaConstructorMethod extends OlapJavaMethod {

    private final Constructor constructor;
    private final Class<Object>[] paramTypes;

    public OlapJavaConstructorMethod(Constructor<?> constructor)
            throws NoSuchMethodException {
        // This throws NoSuchMethodException for a class that is not allowed, so the constructor is
        // never made accessible.
        assertAuthorized(constructor.getDeclaringClass(), constructor.getName(), constructor.toString());

        constructor.setAccessible(true);
        this.constructor = constructor;
        paramTypes = (Class<Object>[]) constructor.getParameterTypes();
    }

    @Override
    public String getName() {
        return constructor.getName();
    }

    @Override
    public Class<Object>[] getParamTypes() {
        return paramTypes;
    }

    @Override
    public Object invoke(@Nullable Object obj, Object... args)
            throws InvocationTargetException, IllegalAccessException, InstantiationException {
        // obj is ignored; args must match paramTypes in count and order.
        return constructor.newInstance(args);
    }

    @Override
    public String toString() {
        return constructor.toString();
    }
}
