package rallemex.dorvefen.ux.common.filter;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * One filter sent by the client as "name:value".
 */
@SuppressWarnings("unused")
public class UxFilterValue implements UxSerializable {

    private final String name;
    private final String value;

    public UxFilterValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Null when the text has no "name:" prefix.
     */
    @Nullable
    public static UxFilterValue create(@Nullable String filter) {
        if (filter == null) {
            return null;
        }
        // Splits at the first colon: "status:a:b" gives name "status" and value "a:b". A leading
        // colon (empty name) gives null, and "status:" gives an empty value.
        int pos = filter.indexOf(':');
        if (pos <= 0) {
            return null;
        }
        return new UxFilterValue(filter.substring(0, pos), filter.substring(pos + 1));
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
