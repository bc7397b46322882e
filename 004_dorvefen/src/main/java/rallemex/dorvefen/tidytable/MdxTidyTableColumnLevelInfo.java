/*
 * Describes the level of a tidy-table column: its caption, name and unique name, plus an optional
 * member type and subtype. toString returns just the caption.
 */
package rallemex.dorvefen.tidytable;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableColumnLevelInfo {

    private final String caption;
    private final String name;
    private final String uniqueName;
    @Nullable
    private final MdxTidyTableColumnMemberType type;
    @Nullable
    private final MdxTidyTableColumnMemberSubType subType;


    public MdxTidyTableColumnLevelInfo(String caption, String name, String uniqueName, @Nullable MdxTidyTableColumnMemberType type, @Nullable MdxTidyTableColumnMemberSubType subType) {
        this.caption = caption;
        this.name = name;
        this.uniqueName = uniqueName;
        this.type = type;
        this.subType = subType;
    }

    @Override
    public String toString() {
        return caption;
    }
}
