package rallemex.dorvefen.builder.datasource.reader;

import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

/**
 * Reads the rows of a table (or of one of its partitions): init(), nextRow() until null, done().
 */
public interface IOlapBuilderTableRowReader<CONNECTION extends IOlapBuilderConnection> {

    IOlapBuilderDataTableDef<CONNECTION> getTable();

    String getName();

    String getTableName();

    String getFullTableNameForEndUser();

    @Nullable
    IOlapBuilderTablePartitionKey getPartitionKey();

    void init();

    /**
     * Whether the rows returned remain valid after the next call to nextRow (i.e. they can be
     * processed in another thread).
     */
    boolean isRowSafe();

    @Nullable
    IOlapBuilderTableRow nextRow();

    int rowNb();

    /**
     * The number of the current row as shown to end users (in error messages).
     */
    default int rowNumberForEndUser() {
        // Defaults to rowNb. Override it when the number shown must differ from the count of rows
        // read.
        return rowNb();
    }

    /**
     * Call it after the last nextRow, also when reading stops early.
     */
    void done();

    /**
     * The time zone date-times are read in (null: the one of the server).
     */
    @Nullable
    default DateTimeZone getDateTimeTZ() {
        return null;
    }
}
