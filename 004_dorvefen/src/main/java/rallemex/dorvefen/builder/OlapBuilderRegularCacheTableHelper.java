package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.datasource.buffer.OlapBuilderBufferDataTableRow;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps in memory the rows of the cached tables once they have been fully read, so the following
 * readings of these tables (in the same build) do not go back to the data source.
 */
public class OlapBuilderRegularCacheTableHelper implements OlapBuilderCacheTableHelper {

    private final OlapBuilderContext context;
    /**
     * Concurrent collections, so the done() calls of several readers may store rows at the same
     * time.
     */
    private final Set<IOlapBuilderDataTableDef> cachedTables = ConcurrentHashMap.newKeySet();
    private final Map<IOlapBuilderDataTableDef, List<IOlapBuilderTableRow>> cachedRows = new ConcurrentHashMap<>();

    public OlapBuilderRegularCacheTableHelper(OlapBuilderContext context) {
        this.context = context;
    }

    @Override
    public void setupTableCache(Collection<IOlapBuilderDataTableDef> tables) {
        cachedTables.clear();
        // Replaces the previous selection. The HashSet copy drops duplicate tables.
        cachedTables.addAll(new HashSet<>(tables));
    }

    @Override
    public boolean isCached(IOlapBuilderDataTableDef table) {
        return cachedTables.contains(table);
    }

    @Override
    @Nullable
    public IOlapBuilderTableRowReader createCachedRowReader(IOlapBuilderDataTableDef table) {
        // Null until a reader has read this table to its end and stored the rows in done(). Null
        // tells the caller no full copy exists.
        List<IOlapBuilderTableRow> rows = cachedRows.get(table);
        // Each call gets its own reader over the shared row list, so readers never share a
        // position.
        return rows == null ? null : new CachedRowReader(table, rows);
    }

    @Override
    public IOlapBuilderTableRowReader decorateRowReader(IOlapBuilderDataTableDef table, IOlapBuilderTableRowReader rowReader) {
        return new CachingRowReader(table, rowReader);
    }

    @Override
    public void cleanupTableCache() {
        cachedTables.clear();
        cachedRows.clear();
    }

    private final class CachingRowReader implements IOlapBuilderTableRowReader {
        private final IOlapBuilderDataTableDef table;
        private final IOlapBuilderTableRowReader underlying;
        private final List<IOlapBuilderDataColumnDef> columns;
        private final int size;
        private final List<IOlapBuilderTableRow> rows = new ArrayList<>();
        /**
         * Set only when the underlying reader has run out of rows, so a partial read is never
         * cached.
         */
        private boolean completed;

        CachingRowReader(IOlapBuilderDataTableDef table, IOlapBuilderTableRowReader underlying) {
            this.table = table;
            this.underlying = underlying;
            this.columns = table.getSelectedColumns();
            // Column indexes need not be contiguous, so the row size is the highest selected index
            // plus one. Indexes 0, 2 and 5 give 6, and no columns give 0.
            this.size = columns.stream().mapToInt(IOlapBuilderDataColumnDef::getIndex).max().orElse(-1) + 1;
        }

        @Override
        public IOlapBuilderDataTableDef getTable() {
            return underlying.getTable();
        }

        @Override
        public String getName() {
            return underlying.getName();
        }

        @Override
        public String getTableName() {
            return underlying.getTableName();
        }

        @Override
        public String getFullTableNameForEndUser() {
            return underlying.getFullTableNameForEndUser();
        }

        @Override
        @Nullable
        public IOlapBuilderTablePartitionKey getPartitionKey() {
            return underlying.getPartitionKey();
        }

        @Override
        public void init() {
            underlying.init();
        }

        /**
         * Rows are returned as copies, so they remain valid whatever the underlying reader does.
         */
        @Override
        public boolean isRowSafe() {
            return true;
        }

        @Override
        @Nullable
        public IOlapBuilderTableRow nextRow() {
            // Underlying rows need not stay valid after the next call (their reader's isRowSafe
            // may be false). The copy keeps each cached row as it was read.
            IOlapBuilderTableRow row = underlying.nextRow();
            if (row == null) {
                completed = true;
                return null;
            }
            OlapBuilderBufferDataTableRow copy = new OlapBuilderBufferDataTableRow(size, columns, row);
            // Every row read is held in memory until done() either stores the list or drops it.
            rows.add(copy);
            return copy;
        }

        @Override
        public int rowNb() {
            return underlying.rowNb();
        }

        @Override
        public int rowNumberForEndUser() {
            return underlying.rowNumberForEndUser();
        }

        @Override
        public void done() {
            underlying.done();
            // Rows are not stored when the read stopped before the end or the build is being
            // cancelled.
            if (completed && !context.isCancelling()) {
                // A later complete read of the same table replaces the rows stored before.
                cachedRows.put(table, rows);
                OlapLoggers.BUILDER.debug("[table-cache] table [" + table.getName() + "] cached (" + rows.size() + " rows)");
            }
        }
    }

    private static final class CachedRowReader implements IOlapBuilderTableRowReader {
        private final IOlapBuilderDataTableDef table;
        private final List<IOlapBuilderTableRow> rows;
        private int rowNb;

        CachedRowReader(IOlapBuilderDataTableDef table, List<IOlapBuilderTableRow> rows) {
            this.table = table;
            this.rows = rows;
        }

        @Override
        public IOlapBuilderDataTableDef getTable() {
            return table;
        }

        @Override
        public String getName() {
            return "cached";
        }

        @Override
        public String getTableName() {
            return table.getName();
        }

        @Override
        public String getFullTableNameForEndUser() {
            return table.getName();
        }

        @Override
        @Nullable
        public IOlapBuilderTablePartitionKey getPartitionKey() {
            // Cached rows hold the whole table, not one partition.
            return null;
        }

        @Override
        public void init() {
            // Restarting at the first row lets a new init() replay the same list.
            rowNb = 0;
        }

        @Override
        public boolean isRowSafe() {
            return true;
        }

        @Override
        @Nullable
        public IOlapBuilderTableRow nextRow() {
            // Rows are handed out without copying; they are the cached objects themselves, shared
            // by every reader of the table.
            return rowNb < rows.size() ? rows.get(rowNb++) : null;
        }

        @Override
        public int rowNb() {
            return rowNb;
        }

        @Override
        public void done() {
        }
    }
}
