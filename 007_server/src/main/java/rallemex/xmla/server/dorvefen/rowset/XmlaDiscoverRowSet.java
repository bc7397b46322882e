/*
 * Holds the columns built for one discover interface together with that interface's class-level
 * annotation. The factory adds columns with add, then calls onFinish to order them by position,
 * then registers the sortedBy columns through addSortedColumn. Lookups by name scan the column
 * list and return the first column whose name is equal, or null. filter builds a new row set that
 * keeps only the requested field names, in the order those names are given.
 */
package rallemex.xmla.server.dorvefen.rowset;

import rallemex.common.exception.CdRuntimeException;
import rallemex.xmla.model.annotation.XmlaAnDiscoverType;
import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.XmlaRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaDiscoverRowSet {
    /**
     * Every column definition of the row set, in ascending position order once onFinish has run.
     */
    private final List<IXmlaDiscoverRowSetColumn> rows = new ArrayList<>();
    /**
     * The columns named by the annotation's sortedBy, in the order they were added.
     */
    private final List<IXmlaDiscoverRowSetColumn> sortedColumns = new ArrayList<>();

    private final Class<? extends IXmlaDiscover> type;
    private final XmlaAnDiscoverType xmlaClazzAn;

    public XmlaDiscoverRowSet(Class<? extends IXmlaDiscover> type, XmlaAnDiscoverType xmlaClazzAn) {
        super();
        this.type = type;
        this.xmlaClazzAn = xmlaClazzAn;
    }

    /**
     * The copy's column order follows the fields list, not the position order of this row set.
     */
    public XmlaDiscoverRowSet filter(List<String> fields) {

        List<IXmlaDiscoverRowSetColumn> filteredRows = new ArrayList<>();

        for (String field : fields) {
            filteredRows.add(getForName(field));
        }

        XmlaDiscoverRowSet filtered = new XmlaDiscoverRowSet(type, xmlaClazzAn);
        filtered.rows.addAll(filteredRows);
        filtered.sortedColumns.addAll(rows);

        return filtered;
    }

    public void add(IXmlaDiscoverRowSetColumn rowColumn) {
        rows.add(rowColumn);
    }

    public void onFinish() {
        // Sorts ascending by getPosition. Collections.sort is stable, so columns with equal
        // positions keep the order in which add received them, and a multiple column, whose
        // position is Integer.MAX_VALUE, sorts last.
        Collections.sort(rows, new Comparator<IXmlaDiscoverRowSetColumn>() {

            @Override
            public int compare(IXmlaDiscoverRowSetColumn o1, IXmlaDiscoverRowSetColumn o2) {
                return o1.getPosition() < o2.getPosition() ? -1 : o1.getPosition() == o2.getPosition() ? 0 : 1;
            }
        });
    }

    public Class<? extends IXmlaDiscover> getType() {
        return type;
    }

    public XmlaAnDiscoverType getXmlaClazz() {
        return xmlaClazzAn;
    }

    public List<IXmlaDiscoverRowSetColumn> getList() {
        return rows;
    }

    public List<IXmlaDiscoverRowSetColumn> getSortedColumns() {
        return sortedColumns;
    }

    @Nullable
    public IXmlaDiscoverRowColumn getColumn(XmlaRestriction restriction) {

        String name = restriction.getName();

        return getForName(name);
    }

    @Nullable
    private IXmlaDiscoverRowSetColumn getForName(String name) {
        for (IXmlaDiscoverRowSetColumn column : rows) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public void addSortedColumn(String columnName) {

        IXmlaDiscoverRowSetColumn column = getForName(columnName);
        // An unknown sortedBy name fails while the row set is being built instead of being
        // skipped.
        if (column == null) {
            throw new CdRuntimeException("Unable to find restriction [" + columnName + " ] in interface [" + type + "]");
        }
        sortedColumns.add(column);
    }

    @Nullable
    public IXmlaDiscoverRowSetColumn getColumnByName(String columnName) {

        for (IXmlaDiscoverRowSetColumn row : rows) {
            if (row.getName().equals(columnName)) {
                return row;
            }
        }

        return null;
    }

}
