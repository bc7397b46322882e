/*
 * Locates a tidy column within an MDX result: the axis number, narrowed from the axis name to int,
 * the axis role, and the hierarchy index on that axis. It also holds that hierarchy's info and
 * optional level info. toString gives a compact label used for display and debugging.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.olap.entity.result.OlapResAxisName;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTableColumnAxisInfo {

    private final int axis;
    @Nullable
    private final String role;
    private final int hierarchyIdx;
    private MdxTidyTableColumnHierarchyInfo hierarchyInfo;
    @Nullable
    private MdxTidyTableColumnLevelInfo levelInfo;


    public MdxTidyTableColumnAxisInfo(OlapResAxisName name, int hierarchyIdx, MdxTidyTableColumnHierarchyInfo hierarchyInfo, @Nullable MdxTidyTableColumnLevelInfo levelInfo) {
        this.axis = (int) name.getNumber();
        this.role = name.getRole();
        this.hierarchyIdx = hierarchyIdx;
        this.hierarchyInfo = hierarchyInfo;
        this.levelInfo = levelInfo;
    }

    public int getAxis() {
        return axis;
    }

    @Nullable
    public String getRole() {
        return role;
    }

    public int getHierarchyIdx() {
        return hierarchyIdx;
    }

    @Override
    public String toString() {
        // With axis 1, role "rows", index 0 and caption "Year" this yields "1:rows H:0 Year"; a
        // null role gives "1 H:0 Year".
        return axis + ((role != null) ? ":" + role : "") + " H:" + hierarchyIdx + ' ' + hierarchyInfo;
    }
}
