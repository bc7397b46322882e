/*
 * Immutable holder for a member's name, caption, unique name and optional key; printing it shows
 * only the name.
 */
package rallemex.dorvefen.tidytable;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableInitialMemberInfo {
    private final String name;
    private final String caption;
    private final String uniqueName;
    @Nullable
    private final Object key;

    /**
     * Name comes before caption here, the reverse of MdxTidyTableColumnMemberInfo's constructor,
     * so swapped String arguments still compile.
     */
    public MdxTidyTableInitialMemberInfo(String name, String caption, String uniqueName, @Nullable Object key) {
        this.name = name;
        this.caption = caption;
        this.uniqueName = uniqueName;
        this.key = key;
    }

    @Override
    public String toString() {
        return name;
    }
}
