/*
 * Reads typed values by key from a JSON source; string and locale results may be null.
 */
package rallemex.common.gvi.json.serializer;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public interface JsonReader {
    @Nullable String readString(String key);
    @Nullable Locale readLocale(String key);
    int readInt(String key);
    boolean readBoolean(String key);
}
