package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Finds the public field, method or constructor called from MDX. With arguments, the first
 * candidate (in declaration order) whose parameters accept the converted arguments is chosen.
 */
public abstract class OlapJavaMethodReflectionUtils {
    public static Field lookupField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        // getField finds public fields only, inherited ones included. An unknown name therefore
        // fails here, before the authorization check.
        Field field = clazz.getField(fieldName);
        try {
            OlapJavaMethod.assertAuthorized(clazz, fieldName, field.toString());
        } catch (NoSuchMethodException ex) {
            // A refused field is reported as a missing one, with its signature as the message.
            throw new NoSuchFieldException(field.toString());
        }
        return field;
    }

    /**
     * The method without parameter of that name.
     */
    public static OlapJavaMethod lookupMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        return new OlapJavaRegularMethod(clazz.getMethod(methodName));
    }

    public static OlapJavaMethod lookupConstructor(Class<?> clazz) throws NoSuchMethodException {
        return new OlapJavaConstructorMethod(clazz.getConstructor());
    }

    /**
     * A null parameter (MDX null) matches any non-primitive parameter type.
     */
    public static <T extends OlapScalarEntity> OlapJavaMethod lookupMethod(Class<?> clazz, String methodName, T[] params) throws NoSuchMethodException {
        // Overloads are tried one by one. The first whose parameters accept params is returned,
        // with no search for a closer match.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                return new OlapJavaRegularMethod(method);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    public static <T extends OlapScalarEntity> OlapJavaMethod lookupConstructor(Class<?> clazz, T[] params) throws NoSuchMethodException {
        for (Constructor<?> constructor : clazz.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), params)) {
                return new OlapJavaConstructorMethod(constructor);
            }
        }
        throw new NoSuchMethodException(clazz.getName() + ".<init>");
    }

    private static boolean accepts(Class<?>[] types, OlapScalarEntity[] params) {
        // Arity must match exactly. A varargs method counts as taking one array parameter.
        if (types.length != params.length) {
            return false;
        }
        for (int ii = 0; ii < types.length; ii++) {
            OlapScalarEntity param = params[ii];
            // An MDX null fits any reference type but no primitive, since null cannot be unboxed.
            if (param == null) {
                if (types[ii].isPrimitive()) {
                    return false;
                }
                continue;
            }
            try {
                // A conversion that throws means the parameter does not fit; the converted value
                // itself is discarded.
                param.asJavaNativeValue(types[ii]);
            } catch (RuntimeException ex) {
                return false;
            }
        }
        return true;
    }
}
