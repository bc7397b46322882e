/*
 * Feeds rows read from a table into the table definition, either one at a time through onNewRow or
 * as a batch through onNewRows, on behalf of a thread-pool task. Subclasses implement execute and
 * call executeRow or executeRows. Both methods handle failures the same way. A failure is turned
 * into a builder error exception that carries the line-processing error code, the end-user table
 * name and a row number. It is then either thrown out of the task or passed to the context's
 * onError, depending on whether the context handles errors.
 */
package rallemex.dorvefen.builder.executor.rowprocessing;

import rallemex.common.exception.CdRuntimeException;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderError;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorTask;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBuilderTableRowProcessingTask<CONNECTION extends IOlapBuilderConnection>
    implements IOlapThreadPoolExecutorTask {

  private static final double PERIOD_ROW_COUNT = 100000;

  protected final OlapBuilderContext context;
  protected final IOlapBuilderDataTableDef<CONNECTION> table;
  private final String fullNameForEndUser;
  /**
   * May be null; it is passed unchanged to the table's row callbacks.
   */
  @Nullable
  private IOlapBuilderTablePartitionKey partitionKey;

  public OlapBuilderTableRowProcessingTask( OlapBuilderContext context,
                                            IOlapBuilderDataTableDef<CONNECTION> table,
                                            String fullNameForEndUser,
                                            @Nullable IOlapBuilderTablePartitionKey partitionKey ) {
    this.context = context;
    this.table = table;
    this.fullNameForEndUser = fullNameForEndUser;
    this.partitionKey = partitionKey;
  }

  /**
   * Implementations decide how rows are grouped and pass them through executeRow or executeRows,
   * which share the error handling below.
   */
  @Override
  public abstract void execute();

  protected void executeRow( IOlapBuilderTableRow row, int rowNb ) {
    try {
      table.onNewRow( context, partitionKey, rowNb, row );

    } catch ( CdRuntimeException ex ) {
      OlapBuilderErrorException bEx;
      // Exceptions flagged to ignore the data line are passed on as they are, without logging. Any
      // other failure is logged and wrapped with this row number.
      if ( ex instanceof OlapBuilderErrorException && ((OlapBuilderErrorException) ex).isIgnoreDataLine() ) {
        bEx = (OlapBuilderErrorException) ex;

      } else {
        OlapLoggers.BUILDER_TABLE.error( "table row error (" + rowNb + ")", ex );
        OlapBuilderError error =
            new OlapBuilderError( ex.getError(),
                                  OlapBuilderErrorCode.LINE_TABLE_ON_PROCESS_LINE,
                                  fullNameForEndUser,
                                  rowNb );
        bEx = new OlapBuilderErrorException( ex, error );
      }

      // When the context does not handle errors, the exception escapes execute. Otherwise it is
      // recorded through onError and the task continues with its next call.
      if ( !context.handleErrors() ) {
        throw bEx;
      }

      context.onError( bEx );
    }
  }

  protected void executeRows( List<IOlapBuilderTableRow> rows, int batchRowOffset ) {
    try {
      table.onNewRows( context, partitionKey, rows, batchRowOffset );

    } catch ( CdRuntimeException ex ) {
      OlapBuilderErrorException bEx;
      if ( ex instanceof OlapBuilderErrorException && ((OlapBuilderErrorException) ex).isIgnoreDataLine() ) {
        bEx = (OlapBuilderErrorException) ex;

      } else {
        // The failing row inside the batch is not known here, so the reported number is the row
        // the context currently marks as processing, not batchRowOffset.
        int rowNb = context.getProcessingRowNumber();

        OlapLoggers.BUILDER_TABLE.error( "table row error in batch (" + rowNb + ")", ex );
        OlapBuilderError error =
            new OlapBuilderError( ex.getError(),
                                  OlapBuilderErrorCode.LINE_TABLE_ON_PROCESS_LINE,
                                  fullNameForEndUser,
                                  rowNb );
        bEx = new OlapBuilderErrorException( ex, error );
      }

      if ( !context.handleErrors() ) {
        throw bEx;
      }

      context.onError( bEx );
    }
  }
}
