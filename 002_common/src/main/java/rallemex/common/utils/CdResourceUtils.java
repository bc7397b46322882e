package rallemex.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The resources beside a class (name relative to its package, or absolute with a leading '/').
 */
public abstract class CdResourceUtils {

    /**
     * Throws unchecked when the resource is absent, unlike getResourceAsString, which throws
     * IOException.
     */
    public static URL getResourceAsURL(final Class<?> clazz, final String name) {
        final URL url = clazz.getResource(name);
        if (url == null) {
            throw new RuntimeException("missing resource [" + name + "] of [" + clazz.getName() + "]");
        }
        return url;
    }

    public static String getResourceAsString(final Class<?> clazz, final String name) throws IOException {
        try (InputStream in = clazz.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing resource [" + name + "] of [" + clazz.getName() + "]");
            }
            // Reads the whole resource into memory and always decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
