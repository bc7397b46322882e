package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.offline.common.OlapBuilderOfflineSerializer;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

/**
 * Reads the rows of a table through the given reader and saves them in the tables directory of the
 * backup, so a restore reads them back instead of the data source. The file (named after the id
 * of the table, or for a partition after its type and value in the directory named after the id
 * of the table) holds the indexes of the selected columns, then each row as a flag (ROW or
 * EMPTY_ROW) followed by its values (OlapBuilderOfflineSerializer), then END; it is put in place
 * only once the table has been read completely.
 */
public class M_BackupTableRowReader implements IOlapBuilderTableRowReader {
  public static final String FILE_EXTENSION = ".icc-rows";
  public static final String PARTITION_SEPARATOR = "@";

  /**
   * One flag byte per row. Backups already written and M_RestoreTableRowReader rely on these
   * values, and END must differ from the row flags.
   */
  public static final int END = 0;
  public static final int ROW = 1;
  public static final int EMPTY_ROW = 2;

  private final M_BackupContext context;
  private final IOlapBuilderTableRowReader underlying;
  private final IOlapBuilderDataTableDef table;
  private final List<IOlapBuilderDataColumnDef> columns;
  private final File file;
  private final File tmpFile;
  private @Nullable S_BackupOutputStream out;
  private @Nullable DataOutputStream data;
  private boolean completed;

  public M_BackupTableRowReader(M_BackupContext context, IOlapBuilderTableRowReader underlying) {
    this.context = context;
    this.underlying = underlying;
    this.table = underlying.getTable();
    this.columns = table.getSelectedColumns();
    this.file = getFile(context.getTablesDir(), table, underlying.getPartitionKey());
    // The temporary file sits beside the final one, so the move at the end stays within one
    // directory.
    this.tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
  }

  public static File getFile(File tablesDir, IOlapBuilderDataTableDef table, @Nullable IOlapBuilderTablePartitionKey partition) {
    if (partition != null) {
      // The value is URL-encoded so any key gives a valid file name: "a/b" becomes "a%2Fb" and "x
      // y" becomes "x+y". The type name comes before the separator.
      return new File(new File(tablesDir, table.getId()),
          partition.getType().name() + PARTITION_SEPARATOR + URLEncoder.encode(partition.getStrValue(), StandardCharsets.UTF_8) + FILE_EXTENSION);
    }
    return new File(tablesDir, table.getId() + FILE_EXTENSION);
  }

  @Override
  public IOlapBuilderDataTableDef getTable() { return table; }
  @Override
  public String getName() { return underlying.getName(); }
  @Override
  public String getTableName() { return underlying.getTableName(); }
  @Override
  public String getFullTableNameForEndUser() { return underlying.getFullTableNameForEndUser(); }
  @Override
  public @Nullable IOlapBuilderTablePartitionKey getPartitionKey() { return underlying.getPartitionKey(); }
  @Override
  public boolean isRowSafe() { return underlying.isRowSafe(); }
  @Override
  public int rowNb() { return underlying.rowNb(); }
  @Override
  public int rowNumberForEndUser() { return underlying.rowNumberForEndUser(); }
  @Override
  public @Nullable DateTimeZone getDateTimeTZ() { return underlying.getDateTimeTZ(); }

  @Override
  public void init() {
    // The source is always initialised, even when the backup is already in error; the rows are
    // then only passed through.
    underlying.init();
    // Once the backup is in error, no file is started.
    if (context.isOnError()) {
      return;
    }
    try {
      Files.createDirectories(tmpFile.getParentFile().toPath());
      out = new S_BackupOutputStream(context.getConfiguration(), tmpFile);
      data = new DataOutputStream(out);
      // Header read back by M_RestoreTableRowReader.init: the column count, then each selected
      // column's index.
      data.writeInt(columns.size());
      for (IOlapBuilderDataColumnDef column : columns) {
        data.writeInt(column.getIndex());
      }
    } catch (IOException ex) {
      onError(ex);
    }
  }

  @Override
  public @Nullable IOlapBuilderTableRow nextRow() {
    IOlapBuilderTableRow row = underlying.nextRow();
    if (row == null) {
      // Only a null from the source marks the table as read completely. done() puts the file in
      // place only after that.
      completed = true;
      return null;
    }
    // data is null after an error or when no file was started. Rows are still returned to the
    // caller, just not saved.
    if (data != null) {
      try {
        if (row.isEmpty()) {
          data.writeByte(EMPTY_ROW);
        } else {
          data.writeByte(ROW);
          for (IOlapBuilderDataColumnDef column : columns) {
            Comparable value = row.getJavaNativeDataValue(column);
            // Values follow the column order of the header. The serializer is chosen from the
            // value itself, null included, and writes the type byte the reader uses.
            OlapBuilderOfflineSerializer.getSerializerForNativeValue(value).write(data, value);
          }
        }
      } catch (IOException ex) {
        onError(ex);
      }
    }
    return row;
  }

  @Override
  public void done() {
    try {
      // The source is closed first. The finally still completes or drops the file if that close
      // throws.
      underlying.done();
    } finally {
      if (data != null) {
        try {
          // An incomplete reading (cancel, row limit, error) leaves no file: the restore would read
          // the table from its data source.
          if (completed && !context.isCancelling()) {
            // END, then sync, then close: a file is moved into place only with its end marker and
            // flushed content.
            data.writeByte(END);
            out.sync();
            out.close();
            // REPLACE_EXISTING lets a new reading of the same table or partition replace the one
            // saved before.
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
          } else {
            out.close();
          }
        } catch (IOException ex) {
          onError(ex);
        } finally {
          // After a successful move there is no temporary file left, so this only removes the
          // leftovers of an incomplete or failed save.
          tmpFile.delete();
        }
      }
    }
  }

  private void onError(IOException ex) {
    OlapLoggers.BACKUP.error("[backup] could not save the rows of the table [" + table.getName() + "] for backup [" + context.getInfoForError() + "]", ex);
    // Puts the whole backup in error. Other readers then stop saving, and the backup ends with the
    // ERROR status.
    context.setOnError("could not save the rows of the table [" + table.getName() + "] for backup [" + context.getInfoForError() + "]", ex);
    if (out != null) {
      try {
        out.close();
      } catch (IOException ignored) {
        // the error is already reported
      }
    }
    // Clearing the streams stops saving later rows and makes done() skip the file.
    out = null;
    data = null;
    tmpFile.delete();
  }
}
