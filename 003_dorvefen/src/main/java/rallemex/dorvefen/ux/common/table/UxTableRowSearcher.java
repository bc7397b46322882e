package rallemex.dorvefen.ux.common.table;

import org.jetbrains.annotations.Nullable;

/**
 * Tells whether a table row matches the text typed in the search box.
 */
public interface UxTableRowSearcher<ROW> {

    boolean isAccepting(ROW row, String searchText);

    /**
     * Case-insensitive: true when one of the values contains the search text.
     */
    default boolean isContaining(String searchText, @Nullable String... values) {
        // Only an explicit null array lands here, and it matches nothing; null entries are skipped
        // below.
        if (values == null) {
            return false;
        }
        // Lowercased once, in the default locale, the same way as each value.
        String lower = searchText.toLowerCase();
        for (String value : values) {
            if (value != null && value.toLowerCase().contains(lower)) {
                return true;
            }
        }
        return false;
    }
}
