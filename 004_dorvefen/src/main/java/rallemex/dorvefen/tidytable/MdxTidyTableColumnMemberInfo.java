/*
 * Immutable holder for a member's caption, name, unique name and optional key; printing it shows
 * only the caption.
 */
package rallemex.dorvefen.tidytable;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableColumnMemberInfo {
    private final String caption;
    private final String name;
    private final String uniqueName;
    @Nullable
    private final Object key;

    public MdxTidyTableColumnMemberInfo(String caption, String name, String uniqueName, @Nullable Object key) {
        this.caption = caption;
        this.name = name;
        this.uniqueName = uniqueName;
        this.key = key;
    }

    @Override
    public String toString() {
        // Two holders with equal captions but different unique names print the same.
        return caption;
    }
}
