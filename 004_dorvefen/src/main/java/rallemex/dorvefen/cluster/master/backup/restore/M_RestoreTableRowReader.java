package rallemex.dorvefen.cluster.master.backup.restore;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupTableRowReader;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Reads back the rows of a table saved in a backup by M_BackupTableRowReader.
 */
public class M_RestoreTableRowReader implements IOlapBuilderTableRowReader {

    /**
     * Shared row returned for every EMPTY_ROW flag. It answers null for every column and reports
     * itself empty.
     */
    private static final IOlapBuilderTableRow EMPTY = new IOlapBuilderTableRow() {
        @Nullable
        @Override
        public Comparable getJavaNativeDataValue(IOlapBuilderDataColumnDef column) {
            return null;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    };

    private final M_RestoreContext context;
    private final IOlapBuilderDataTableDef table;
    private final File file;
    @Nullable
    private final IOlapBuilderTablePartitionKey partition;
    @Nullable
    private S_BackupInputStream in;
    @Nullable
    private DataInputStream data;
    /**
     * The positions of the saved columns in the table, in the order their values were written.
     */
    private int[] indexes;
    /**
     * One more than the highest saved index. It gives the length of each row's value array.
     */
    private int size;
    private int rowNb;
    private boolean ended;

    public M_RestoreTableRowReader(M_RestoreContext context, IOlapBuilderDataTableDef table, File file, @Nullable IOlapBuilderTablePartitionKey partition) {
        this.context = context;
        this.table = table;
        this.file = file;
        this.partition = partition;
    }

    @Override
    public IOlapBuilderDataTableDef getTable() {
        return table;
    }

    @Override
    public String getName() {
        return "backup";
    }

    @Override
    public String getTableName() {
        return table.getName();
    }

    @Override
    public String getFullTableNameForEndUser() {
        return table.getName() + " (backup " + context.getDir().getName() + ")";
    }

    @Nullable
    @Override
    public IOlapBuilderTablePartitionKey getPartitionKey() {
        return partition;
    }

    @Override
    public void init() {
        // Reset so a reader initialised again starts from the first row.
        rowNb = 0;
        ended = false;
        try {
            in = new S_BackupInputStream(context.getConfiguration(), file);
            data = new DataInputStream(in);
            // Header written by M_BackupTableRowReader.init: the column count, then each column's
            // index.
            indexes = new int[data.readInt()];
            for (int ii = 0; ii < indexes.length; ii++) {
                indexes[ii] = data.readInt();
                // With saved indexes 0, 4 and 2, size becomes 5. The row arrays then have slots 1
                // and 3 unused, and those columns read as null.
                size = Math.max(size, indexes[ii] + 1);
            }
        } catch (IOException ex) {
            throw onError(ex);
        }
    }

    @Override
    public boolean isRowSafe() {
        return true;
    }

    @Nullable
    @Override
    public IOlapBuilderTableRow nextRow() {
        if (ended) {
            return null;
        }
        try {
            // One flag byte per row, using the constants of M_BackupTableRowReader. Any flag other
            // than END or EMPTY_ROW is read as a full row.
            int flag = data.readByte();
            if (flag == M_BackupTableRowReader.END) {
                // Matches the sync the writer does after writing END, once every row has been
                // read.
                in.sync();
                ended = true;
                return null;
            }
            // Counts empty rows as well as full ones, but not the END marker.
            rowNb++;
            if (flag == M_BackupTableRowReader.EMPTY_ROW) {
                return EMPTY;
            }
            Comparable[] values = new Comparable[size];
            for (int index : indexes) {
                // Values come in the header's index order, each led by a type byte that selects
                // the serializer.
                values[index] = OlapBuilderOfflineSerializer.getSerializerForType(data.readByte()).read(data);
            }
            // Columns beyond the saved indexes read as null instead of failing.
            return column -> column.getIndex() < values.length ? values[column.getIndex()] : null;
        } catch (IOException ex) {
            throw onError(ex);
        }
    }

    @Override
    public int rowNb() {
        return rowNb;
    }

    @Override
    public void done() {
        // in stays null when init never ran or failed before opening the file.
        if (in != null) {
            in.closeQuietly();
        }
    }

    /**
     * Turns every read failure into an IO_ERROR build error naming the table and the file, so the
     * restore stops.
     */
    private OlapBuilderErrorException onError(IOException ex) {
        return new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR,
                new Serializable[]{"could not restore the rows of the table [" + table.getName() + "] from [" + file.getAbsolutePath() + "]", ex});
    }
}
