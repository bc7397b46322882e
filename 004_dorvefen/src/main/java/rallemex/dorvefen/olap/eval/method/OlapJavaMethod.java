/*
 * Serves as the base type for a Java member that MDX evaluation can call, and holds a process-wide
 * allow list that decides which reflected classes may be wrapped. setup replaces the three static
 * sets of package, class and method names. Subclass constructors then call assertAuthorized to
 * check a class against those sets. Until setup has run, the sets are empty and only classes under
 * the native prefix pass. Subclasses supply the name, the parameter types and the invocation, and
 * offset stays -1 until it is set.
 */
package rallemex.dorvefen.olap.eval.method;

import rallemex.common.utils.CdStringUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class OlapJavaMethod {

    /**
     * The check is a startsWith prefix match, so any class name beginning with this text passes
     * without any allow list entry.
     */
    public static final String NATIVE_JAVA_PACKAGE = "dorveFen.nativeFunctions";

    private static final Set<String> allowedPackages = new HashSet<>();
    private static final Set<String> allowedClasses = new HashSet<>();
    private static final Set<String> allowedMethods = new HashSet<>();

    private int offset = -1;

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public abstract String getName();

    @Nullable
    public String getParamName(int pos) {
        return null;
    }

    public int getParamCount() {
        final Class<Object>[] paramTypes = getParamTypes();
        // A null parameter type array counts as zero parameters.
        return paramTypes != null ? paramTypes.length : 0;
    }

    public abstract Class<Object>[] getParamTypes();

    public abstract Object invoke(@Nullable Object obj, Object... args)
            throws InvocationTargetException, IllegalAccessException, InstantiationException;

    @Override
    public abstract String toString();

    public static void setup(List<String> allowedPackages,
                             List<String> allowedClasses,
                             List<String> allowedMethods) {
        // The sets are cleared first, so each call replaces the earlier lists instead of adding to
        // them.
        OlapJavaMethod.allowedPackages.clear();
        OlapJavaMethod.allowedClasses.clear();
        OlapJavaMethod.allowedMethods.clear();

        for (String allowedPackage : allowedPackages) {
            setup(OlapJavaMethod.allowedPackages, allowedPackage.trim());
        }
        for (String allowedClass : allowedClasses) {
            setup(OlapJavaMethod.allowedClasses, allowedClass.trim());
        }
        for (String allowedMethod : allowedMethods) {
            setup(OlapJavaMethod.allowedMethods, allowedMethod.trim());
        }
    }

    /**
     * The caller has already trimmed the entry, and empty entries are dropped so they can never
     * match.
     */
    private static void setup(Set<String> allowed, String entity) {
        if (CdStringUtils.isNotEmpty(entity)) {
            allowed.add(entity);
        }
    }

    /**
     * The checks run from narrowest to broadest: the native prefix, the exact Class.method name,
     * the exact class name, then the exact package name, which does not cover subpackages. For
     * example, java.util.Arrays with method sort passes if allowedMethods holds
     * "java.util.Arrays.sort" or allowedPackages holds "java.util".
     */
    protected static void assertAuthorized(Class<?> clazz, String methodName, String methodToString)
            throws NoSuchMethodException {
        String qualifiedClassName = clazz.getName();

        if (qualifiedClassName.startsWith(NATIVE_JAVA_PACKAGE)) {
            return;
        }
        String qualifiedMethodName = qualifiedClassName + '.' + methodName;
        if (allowedMethods.contains(qualifiedMethodName)) {
            return;
        }
        if (allowedClasses.contains(qualifiedClassName)) {
            return;
        }
        // getPackage returns null for primitive and array classes, and then only the earlier
        // checks apply.
        Package pkg = clazz.getPackage();
        if (pkg != null) {
            String qualifiedPackageName = pkg.getName();
            if (allowedPackages.contains(qualifiedPackageName)) {
                return;
            }
        }
        // A member that is not allowed is reported with the same exception type as one that does
        // not exist.
        throw new NoSuchMethodException(methodToString);
    }

    public static boolean containsAllowedPackage(String name) {
        return allowedPackages.contains(name);
    }

}
