package rallemex.common.mdx;

import org.jetbrains.annotations.Nullable;

public abstract class CdMdxUtils {

    /**
     * Escapes a name to be written within [ and ]: each ']' is doubled.
     */
    public static String escape(final String name) {
        // E.g. "a]b" becomes "a]]b", written as [a]]b].
        return name.replace("]", "]]");
    }

    /**
     * Reverse of escape: each ']]' becomes ']'.
     */
    public static String unescape(final String name) {
        return name.replace("]]", "]");
    }

    /**
     * A CSV field: quoted (with the quotes doubled) when it holds a comma, a quote or an end of line.
     */
    public static String escapeForCSV(@Nullable final String value) {
        // Null becomes an empty field, the same as an empty string.
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            // E.g. say "hi" becomes "say ""hi""", quoted.
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
