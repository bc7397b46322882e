package rallemex.dorvefen.authentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The authentication service classes brought by plugins, by class name.
 */
public class OlapAuthenticationServiceClasses {

    private final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

    public void add(Class<?> serviceClass) {
        // Keyed by fully qualified name. Adding the same class twice keeps one entry.
        classes.put(serviceClass.getName(), serviceClass);
    }

    @Nullable
    public Class<?> get(String className) {
        // null when no plugin added a class of that name.
        return classes.get(className);
    }

    public void clear() {
        classes.clear();
    }
}
