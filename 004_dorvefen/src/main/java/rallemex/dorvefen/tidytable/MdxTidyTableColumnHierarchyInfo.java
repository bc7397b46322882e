/*
 * Describes one hierarchy of a tidy-table column: its caption, name and unique name, with an
 * optional member type and default member.
 */
package rallemex.dorvefen.tidytable;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableColumnHierarchyInfo {

    private final String caption;
    private final String name;
    private final String uniqueName;
    @Nullable
    private final MdxTidyTableColumnMemberType type;
    @Nullable
    private final MdxTidyTableColumnMemberInfo defaultMember;


    public MdxTidyTableColumnHierarchyInfo(String caption, String name, String uniqueName, @Nullable MdxTidyTableColumnMemberType type, @Nullable MdxTidyTableColumnMemberInfo defaultMember) {
        this.caption = caption;
        this.name = name;
        this.uniqueName = uniqueName;
        this.type = type;
        this.defaultMember = defaultMember;
    }

    @Nullable
    public MdxTidyTableColumnMemberType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Only the caption is printed, which is what MdxTidyTableColumnAxisInfo.toString appends
        // after the hierarchy index.
        return caption;
    }
}
