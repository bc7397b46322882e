/*
 * Collects OLAP entity rows in insertion order and turns them into a Google Visualization
 * DataTable. Each row holds a caption, a unique name, a parent row id, an entity type, and
 * optionally a group, an empty flag and a path. Rows come either from plain strings or from an
 * entity, whose caption and id come from a formatter; when none is given, the formatter falls back
 * to the factory's DEFAULT. Rows can be merged in from another table under a group name or
 * prepended, renamed for a default member, and sorted by name when the list is flat. The withGroup
 * and withEmpty flags are fixed at construction and decide whether asDataTable emits the group and
 * empty columns, so a row's group or empty value shows only when the matching flag is on.
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapNameIdentifiableEntity;
import rallemex.dorvefen.server.gvi.request.formatdata.GviMdxEntityFormatter;
import rallemex.dorvefen.server.gvi.request.formatdata.GviMdxEntityFormatterFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class GviMdxEntitiesDataTable {

    /**
     * When true, asDataTable adds a leading "group" column filled from each row's group, which may
     * be null.
     */
    private final boolean withGroup;
    /**
     * When true, asDataTable adds an "empty" boolean column between "type" and "path".
     */
    private final boolean withEmpty;
    /**
     * List order is output order. A parentRowId of -1 marks a top-level row, which is the value
     * orderByName requires of every row.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private final GviMdxEntityFormatter formatter;

    public GviMdxEntitiesDataTable() {
        this(false, false);
    }

    public GviMdxEntitiesDataTable(GviMdxEntityFormatter formatter) {
        this(false, false, formatter);
    }

    public GviMdxEntitiesDataTable(boolean withGroup, boolean withEmpty) {
        this(withGroup, withEmpty, null);
    }

    private GviMdxEntitiesDataTable(boolean withGroup, boolean withEmpty, @Nullable GviMdxEntityFormatter formatter) {
        this.withGroup = withGroup;
        this.withEmpty = withEmpty;
        // A null formatter is swapped for the default here, so getId and getCaption never have to
        // check for one.
        this.formatter = formatter == null ? GviMdxEntityFormatterFactory.DEFAULT : formatter;
    }

    public void addWithCaption(Locale locale,
                               OlapNameContext nameContext,
                               OlapNameIdentifiableEntity entity) {
        // -1 means no parent row, so the entity is added at top level.
        addWithCaption(locale, nameContext, entity, -1);
    }

    public void addWithCaption(Locale locale,
                               OlapNameContext nameContext,
                               OlapNameIdentifiableEntity entity,
                               int parentId) {
        // Caption and id both come from the formatter using the same locale and name context, and
        // the type is read from the entity itself; the row gets no group.
        addWithCaption(
                getCaption(locale, nameContext, entity),
                getId(locale, nameContext, entity),
                parentId,
                entity.getEntityType()
        );
    }

    public void addWithCaption(String group, String caption, String uniqueName, int parentRowId, OlapEntityType type) {
        addRow(new Row(group, caption, uniqueName, parentRowId, type));
    }

    /**
     * This is the only convenience adder that carries a path; the empty flag is always false.
     */
    public void addWithCaption_(String group, String caption, String uniqueName, String path, int parentRowId, OlapEntityType type) {
        addRow(new Row(group, caption, uniqueName, path, parentRowId, type, false));
    }

    public void addWithCaption(String group, String caption, String uniqueName, int parentRowId, OlapEntityType type, boolean empty) {
        // The path is left null, and getPath later turns that into "".
        addRow(new Row(group, caption, uniqueName, null, parentRowId, type, empty));
    }

    public void addWithCaption(String caption, String uniqueName, int parentRowId, OlapEntityType type) {
        // This builds a row with no group, no path and empty set to false.
        addRow(new Row(caption, uniqueName, parentRowId, type));
    }

    public void addWithCaption(String caption, String uniqueName, OlapEntityType type) {
        addWithCaption(caption, uniqueName, -1, type);
    }

    private String getId(Locale locale, OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
        return formatter.getId(locale, nameContext, entity);
    }

    private String getCaption(Locale locale, OlapNameContext nameContext, OlapNameIdentifiableEntity entity) {
        return formatter.getCaption(locale, nameContext, entity);
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    /**
     * Renames every member-type row whose unique name matches, not only the first. Rows of other
     * entity types are skipped even when their unique name matches.
     */
    public void overrideDefaultMemberName(String defaultMemberUniqueName, String newDefaultMemberName) {
        for (Row row : rows) {
            if (row.getType().isMember() && defaultMemberUniqueName.equals(row.getUniqueName())) {
                row.overrideDefaultMemberName(newDefaultMemberName);
            }
        }
    }

    /**
     * Copies each row of the given table into this one, in order, with its group replaced by
     * groupName. Name, unique name, parent id, type and empty flag are kept. The path is not
     * passed along, so copied rows output an empty path.
     */
    public void addGroup(final String groupName, GviMdxEntitiesDataTable rows) {
        rows.forEachRow(new RowHandler() {
            @Override
            public void onRow(Row row) {
                GviMdxEntitiesDataTable.this.addWithCaption(
                        groupName,
                        row.getName(),
                        row.getUniqueName(),
                        row.getParentRowId(),
                        row.getType(),
                        row.isEmpty()
                );
            }
        });
    }

    public void prependDataTable(GviMdxEntitiesDataTable other) {
        // Prepending is refused when either table uses the group column, since copied rows lose
        // their group.
        if (this.withGroup || other.withGroup) {
            throw new RuntimeException("internal error : datatable inconsistent usage");
        }
        other.forEachRow(new RowHandler() {
            @Override
            public void onRow(Row row) {
                // The copy keeps the path and empty flag but resets the group to null.
                Row other = new Row(null, row.getName(), row.getUniqueName(), row.getPath(), row.getParentRowId(), row.getType(), row.isEmpty());
                // Each row goes in at index 0, so the other table's rows end up before the
                // existing ones in reverse order. For example, this [X] with other [A, B] becomes
                // [A, X] and then [B, A, X]. An empty target gives [A] and then [B, A].
                if (!rows.isEmpty()) {
                    rows.add(0, other);
                } else {
                    rows.add(other);
                }
            }
        });
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public int size() {
        return rows.size();
    }

    /**
     * Allowed only on a flat list: any row whose parentRowId is not -1 makes this throw before any
     * sorting happens.
     */
    public void orderByName() {
        for (Row row : rows) {
            if (row.getParentRowId() != -1) {
                throw new RuntimeException("Cannot order a tree (flat list of entities only).");
            }
        }
        // Collections.sort is stable, so names that match ignoring case keep their relative order.
        Collections.sort(this.rows, new Comparator<Row>() {
            @Override
            public int compare(Row o1, Row o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    public Row getRow(int index) {
        return rows.get(index);
    }

    public void forEachRow(RowHandler handler) {
        for (Row row : rows) {
            handler.onRow(row);
        }
    }

    /**
     * Builds the columns in the order group (if withGroup), name, uname, parentRowId, type, empty
     * (if withEmpty), path. Each row's cells are then added in that same order, and the two orders
     * must stay in step. TypeMismatchException comes from the library when a cell value does not
     * fit its column type.
     */
    public DataTable asDataTable() throws TypeMismatchException {
        DataTable table = new DataTable();
        if (withGroup) {
            table.addColumn(new ColumnDescription("group", ValueType.TEXT, "Group"));
        }
        table.addColumn(new ColumnDescription("name", ValueType.TEXT, "Name"));
        table.addColumn(new ColumnDescription("uname", ValueType.TEXT, "Unique Name"));
        table.addColumn(new ColumnDescription("parentRowId", ValueType.NUMBER, "Parent RowId"));
        table.addColumn(new ColumnDescription("type", ValueType.TEXT, "Member kind"));
        if (withEmpty) {
            table.addColumn(new ColumnDescription("empty", ValueType.BOOLEAN, "Empty"));
        }
        table.addColumn(new ColumnDescription("path", ValueType.TEXT, "Path"));
        for (Row row : rows) {
            TableRow trow = new TableRow();
            if (withGroup) {
                trow.addCell(row.getGroup());
            }
            trow.addCell(row.getName());
            trow.addCell(row.getUniqueName());
            // The int parent id goes into the NUMBER column, with -1 written as is for top-level
            // rows.
            trow.addCell(row.getParentRowId());
            // The short name of the type is emitted, not the enum value itself.
            trow.addCell(row.getType().getShortName());
            if (withEmpty) {
                trow.addCell(row.isEmpty());
            }
            // getPath never returns null, so this cell is "" when no path was set.
            trow.addCell(row.getPath());
            table.addRow(trow);
        }
        return table;
    }

    public interface RowHandler {

        void onRow(Row row);
    }

    /**
     * One entity entry. The group is final, while the name can later be replaced by
     * overrideDefaultMemberName and the empty flag by setEmpty.
     */
    public static class Row {

        /**
         * Null for rows added without a group, including every row prepended by prependDataTable.
         */
        @Nullable
        private final String group;
        private String name;
        private String uniqueName;
        private String path;
        private int parentRowId;
        private OlapEntityType type;
        private boolean empty;

        public Row(String name, String uniqueName, int parentRowId, OlapEntityType type) {
            this(null, name, uniqueName, parentRowId, type);
        }

        public Row(@Nullable String group, String name, String uniqueName, int parentRowId, OlapEntityType type) {
            this(group, name, uniqueName, null, parentRowId, type, false);
        }

        public Row(@Nullable String group, String name, String uniqueName, String path, int parentRowId, OlapEntityType type, boolean empty) {
            this.group = group;
            this.name = name;
            this.uniqueName = uniqueName;
            this.path = path;
            this.parentRowId = parentRowId;
            this.type = type;
            this.empty = empty;
        }

        @Nullable
        private String getGroup() {
            return group;
        }

        public String getName() {
            return name;
        }

        public String getUniqueName() {
            return uniqueName;
        }

        /**
         * Converts a missing path to "" so that callers and the path column never see null.
         */
        public String getPath() {
            return path != null ? path : "";
        }

        public int getParentRowId() {
            return parentRowId;
        }

        public OlapEntityType getType() {
            return type;
        }

        public boolean isEmpty() {
            return empty;
        }

        public void setEmpty(boolean empty) {
            this.empty = empty;
        }

        /**
         * Only the display name changes; the unique name used for matching stays the same, so
         * later overrides with the same unique name still find the row.
         */
        public void overrideDefaultMemberName(String newDefaultMemberName) {
            name = newDefaultMemberName;
        }
    }

}
