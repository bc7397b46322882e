package rallemex.dorvefen.ux.common.json;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Reads values out of a JSON document parsed as nested maps; paths are dot separated.
 */
public abstract class UxJsonParserUtils {

    private UxJsonParserUtils() {
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseAsMap(Map<String, Object> json, String path) {
        Object value = lookup(json, path);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @Nullable
    public static String parseAsString(Map<String, Object> json, String path) {
        Object value = lookup(json, path);
        return value instanceof String s ? s : null;
    }

    @Nullable
    private static Object lookup(Map<String, Object> json, String path) {
        // For example, "a.b" reads json.get("a").get("b"). A missing key or a non-map along the
        // path gives null, the same as a stored null. A value of the wrong type also gives null.
        Object current = json;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }
}
