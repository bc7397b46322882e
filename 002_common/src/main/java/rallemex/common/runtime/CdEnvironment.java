package rallemex.common.runtime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The environment variables, which the application may override (e.g. from its command line):
 * an overridden value wins over the one of the process.
 */
public abstract class CdEnvironment {

    /**
     * ConcurrentHashMap rejects null, so putEnv with a null value throws NullPointerException. An
     * override cannot be removed once set.
     */
    private static final Map<String, String> OVERRIDDEN = new ConcurrentHashMap<>();

    @Nullable
    public static String getEnv(final String name) {
        final String value = OVERRIDDEN.get(name);
        // An empty-string override still wins, because only null falls back to the process
        // environment.
        return value != null ? value : System.getenv(name);
    }

    public static void putEnv(final String name, final String value) {
        OVERRIDDEN.put(name, value);
    }
}
