/*
 * Holds the tidy-table form of an MDX result: the query, its axes, a two-level grid of member
 * infos, the output columns, and row-count limits with a paging flag. Builders fill the member
 * infos and columns, then freeze() compacts and freezes them in place. The table itself only
 * exposes row counts, axes and columns.
 */
package rallemex.dorvefen.tidytable;

import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MdxTidyTable {

    /**
     * Fixed to MDX_TABLE for every instance; the constructor does not set it.
     */
    private final TidyTableClassID classID = TidyTableClassID.MDX_TABLE;
    private final MdxTidyTableQuery query;
    private final List<MdxTidyTableAxis> axes;
    /**
     * Walked by freeze as an array of arrays; every inner element must be non-null or freeze
     * throws NullPointerException.
     */
    private final MdxTidyTableMembersInfo[][] infos;
    private final List<MdxTidyTableColumn> columns;
    private final int rowCount;
    private final int tidyMaxRowCount;
    private final boolean tidyMaxRowCountReached;
    private final boolean withPaging;
    @Nullable
    private final List<MdxTidyTableInitialMemberInfo> initialMembers;


    public MdxTidyTable(MdxTidyTableQuery query, List<MdxTidyTableAxis> axes, MdxTidyTableMembersInfo[][] infos,
                        List<MdxTidyTableColumn> columns, int rowCount, int maxRowCount, boolean maxRowCountReached, boolean withPaging, @Nullable List<MdxTidyTableInitialMemberInfo> initialMembers) {
        this.query = query;
        this.axes = axes;
        this.infos = infos;
        this.columns = columns;
        this.rowCount = rowCount;
        // The maxRowCount and maxRowCountReached parameters are stored under the tidy-prefixed
        // field names.
        this.tidyMaxRowCount = maxRowCount;
        this.tidyMaxRowCountReached = maxRowCountReached;
        this.withPaging = withPaging;
        this.initialMembers = initialMembers;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getMaxRowCount() {
        return tidyMaxRowCount;
    }

    public boolean isMaxRowCountReached() {
        return tidyMaxRowCountReached;
    }

    public List<MdxTidyTableAxis> getAxes() {
        return axes;
    }

    public List<MdxTidyTableColumn> getColumns() {
        return columns;
    }

    /**
     * Each member info is compacted before it is frozen. Columns are only frozen here, not
     * compacted.
     */
    public void freeze() {
        for (int aa = 0; aa < infos.length; aa++) {
            MdxTidyTableMembersInfo[] hierarchy = infos[aa];
            for (int hh = 0; hh < hierarchy.length; hh++) {
                hierarchy[hh].compact();
                hierarchy[hh].freeze();
            }
        }

        for (MdxTidyTableColumn column: columns) {
            column.freeze();
        }
    }
}
