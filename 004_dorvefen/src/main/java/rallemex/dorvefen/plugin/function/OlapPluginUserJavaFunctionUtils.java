package rallemex.dorvefen.plugin.function;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers around the user Java functions.
 */
public final class OlapPluginUserJavaFunctionUtils {

    /**
     * The static String field a class grouping user functions may declare: the link to their
     * documentation.
     */
    public static final String GROUP_LINK_FIELD = "LINK";

    private OlapPluginUserJavaFunctionUtils() {
    }

    /**
     * The documentation link of the group (class) of functions, null when the class has none.
     */
    @Nullable
    public static String getGroupLink(String groupClassName) {
        try {
            // getField finds public fields only, inherited ones included. A missing or non-public
            // LINK means no link.
            final Class<?> group = Class.forName(groupClassName, false, OlapPluginUserJavaFunctionUtils.class.getClassLoader());
            final Field field = group.getField(GROUP_LINK_FIELD);
            // A LINK field that is not static, or not a String, is ignored and gives null.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                return (String) field.get(null);
            }
            return null;
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | LinkageError ex) {
            return null;
        }
    }
}
