/*
 * Turns a table partition's row reader into a stream of processing tasks for a thread-pool
 * executor. Each call to next reads rows until a batch fills or the reader runs out, then wraps
 * the batch in a batch row-processing task. When no rows are left, it returns null. Read progress
 * is counted on every row and reported to the table's processing info and the debug log every
 * PERIOD_ROW_COUNT rows, and once more at the end. init must run before next, because it resets
 * the counters and initialises the reader. done closes the reader and reports partition
 * completion.
 */
package rallemex.dorvefen.builder.executor.rowprocessing;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableResolvedRow;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRowBatch;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderError;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.executor.common.OlapBuilderTableProcessingInfo;
import rallemex.dorvefen.builder.executor.rowprocessing.task.OlapBuilderTableBatchRowProcessingTask;
import rallemex.dorvefen.builder.executor.rowreading.OlapBuilderTableRowReadingTaskInfo;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.dorvefen.common.executor.IOlapThreadPoolExecutorTaskFactory;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class OlapBuilderTableRowProcessingTaskFactory<CONNECTION extends IOlapBuilderConnection>
    implements IOlapThreadPoolExecutorTaskFactory {

  /**
   * Kept as a double, so the modulo test and the speed divisions below run in floating point.
   */
  private static final double PERIOD_ROW_COUNT = 100000;

  private final OlapBuilderContext context;

  @Nullable
  private final IOlapBuilderBrowsingDataTableInfo browsingInfo;

  private final IOlapBuilderDataTableDef<CONNECTION> table;
  private final OlapBuilderTableRowReadingTaskInfo<CONNECTION> rowReaderInfo;
  private final IOlapBuilderTableRowReader rowReader;
  private final OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy;
  /**
   * Rows per task: one while browsing, otherwise the configured load batch size.
   */
  private final int batchSize;

  /**
   * Lets next overwrite the start time only on its first call, so the overall speed counts from
   * when tasks are first pulled rather than from init.
   */
  private boolean hasSetupStartTimeMS;
  private long startMS;
  /**
   * Counts every row the reader returns, including empty rows that are never batched.
   */
  private long count;
  /**
   * Start of the current progress interval. It is restarted after each report.
   */
  private long periodStartMS;

  public OlapBuilderTableRowProcessingTaskFactory( OlapBuilderContext context,
                                                   OlapBuilderTableRowReadingTaskInfo<CONNECTION> rowReaderInfo,
                                                   @Nullable IOlapBuilderBrowsingDataTableInfo browsingInfo ) {
    super();

    this.context = context;
    this.rowReaderInfo = rowReaderInfo;
    this.rowReader = rowReaderInfo.getTableReader();
    this.processingSchedulingPolicy = rowReaderInfo.getProcessingSchedulingPolicy();
    this.browsingInfo = browsingInfo;
    this.table = rowReader.getTable();

    //
    // Batch size
    //
    if ( browsingInfo == null ) {
      OlapProperties properties = context.getEngineContext().getOlapEngineProperties();
      batchSize = properties.getLoadReadingRowBatch( false );

    } else {
      // With single-row tasks, doNextTask checks browsingInfo.isDone before every row, so browsing
      // can stop without reading further.
      batchSize = 1;
    }

    hasSetupStartTimeMS = false;
  }

  public String getTableName() {
    return table.getName();
  }

  public String getRowReaderName() {
    return rowReader.getName();
  }

  @Override
  public OlapThreadPoolExecutorTaskSchedulingPolicy getSchedulingPolicy() {
    return processingSchedulingPolicy;
  }

  @Override
  public void init() {
    // Must run before next: it resets the rate counters, reports that reading has started, and
    // only then initialises the reader.
    startMS = System.currentTimeMillis();
    count = 0;
    periodStartMS = startMS;

    OlapBuilderTableProcessingInfo tableInfo = rowReaderInfo.getTableInfo();
    tableInfo.onTablePartitionReadStarted( context, rowReader );

    rowReader.init();
  }

  @Override
  @Nullable
  public final OlapBuilderTableRowProcessingTask next() {
    // Cancellation ends the stream with the same null used at end of data. nextTask is skipped, so
    // no final progress or read-completed event is sent.
    if ( context.isCancelling() ) {
      return null;
    }

    if ( !hasSetupStartTimeMS ) {
      startMS = System.currentTimeMillis();
      hasSetupStartTimeMS = true;
    }

    return nextTask();
  }

  @Override
  public void done() {
    // The reader is finished first. Partition completion is signalled to the table only during
    // facts processing, and only when the reader has a partition key.
    rowReader.done();

    if ( context.isForFactsProcessing() ) {
      IOlapBuilderTablePartitionKey tablePartitionKey = rowReader.getPartitionKey();
      if ( tablePartitionKey != null ) {
        table.onProcessingTablePartitionCompleted( context, tablePartitionKey );

        Logger logger = context.getLoggers().builderTable();
        if ( logger.isDebugEnabled() ) {
          logger.debug( String.format( "table [%s] [ partition : %s ] facts-partition done", table.getName(), rowReader
                                                                                                                 .getName() ) );
        }
      }
    }

    OlapBuilderTableProcessingInfo tableInfo = rowReaderInfo.getTableInfo();
    tableInfo.onTablePartitionProcessingCompleted( context, rowReader );
  }

  @Nullable
  protected OlapBuilderTableRowProcessingTask nextTask() {
    OlapBuilderTableRowProcessingTask task = doNextTask();
    // Null means the reader is exhausted or browsing is done. A last progress event with the
    // overall speed is sent, then read-completed. Example: 250000 rows in 5000 ms gives 250000 *
    // 1000.0 / 5000 = 50000 rows/s.
    if ( task == null ) {
      long elapsedMS = System.currentTimeMillis() - startMS;
      int speed = (int) ( count * 1000.0 / elapsedMS );

      OlapBuilderTableRowProcessingTaskExecutor processingExecutor = context.getBuilderProcessingExecutor();
      int queuedTaskCount = processingExecutor.getQueuedTaskCount();
      long queueTaskSize = processingExecutor.getQueueTaskSize();

      OlapBuilderTableProcessingInfo tableInfo = rowReaderInfo.getTableInfo();
      tableInfo.onTablePartitionReadProgress( context, rowReader, count, speed, queuedTaskCount, queueTaskSize );
      tableInfo.onTablePartitionReadCompleted( context, rowReader, count );

      Logger logger = context.getLoggers().builderTable();
      if ( logger.isDebugEnabled() ) {
        logger.debug( String.format(
            "table [%s] [ partition : %s ] has read %s total rows [ rows/sec : %s ]",
            table.getName(),
            rowReader.getName(),
            CdStringUtils.formatNice( count ),
            CdStringUtils.formatNice( speed ) ) );
      }
    }

    return task;
  }

  @Nullable
  private OlapBuilderTableRowProcessingTask doNextTask() {
    // A finished browse stops before another row is read from the reader.
    if ( browsingInfo != null && browsingInfo.isDone() ) {
      return null;
    }

    try {
      OlapBuilderTableRowProcessingTaskExecutor processingExecutor = context.getBuilderProcessingExecutor();
      processingExecutor.isAsynchronous();

      OlapBuilderTableRowBatch batch = null;

      while ( true ) {
        IOlapBuilderTableRow row = rowReader.nextRow();
        // At end of data, a partly filled batch is still returned as a final task. Null is
        // returned only when no non-empty row is left over.
        if ( row == null ) {
          if ( batch != null && !batch.isEmpty() ) {
            return new OlapBuilderTableBatchRowProcessingTask<>( context,
                                                                 table,
                                                                 rowReader.getFullTableNameForEndUser(),
                                                                 rowReader.getPartitionKey(),
                                                                 batch );
          }

          return null;
        }

        // Counting happens before the empty check, so empty rows add to progress and the totals
        // but never reach a batch.
        onNextRow( processingExecutor );

        if ( row.isEmpty() ) {
          continue;
        }

        // When the reader reports its row as not safe to keep, the selected column values are
        // copied into a standalone resolved row. The batch then holds that copy instead of the
        // reader's row.
        if ( !rowReader.isRowSafe() ) {
          batch = addRowToBatch(
              batch,
              createShareableRow( table.getAllColumns(),
                                  row )
          );

        } else {
          batch = addRowToBatch( batch, row );
        }

        // A full batch is returned at once. batch is local, so the next call starts a fresh one.
        if ( batch.size() >= batchSize ) {
          return new OlapBuilderTableBatchRowProcessingTask<>( context,
                                                               table,
                                                               rowReader.getFullTableNameForEndUser(),
                                                               rowReader.getPartitionKey(),
                                                               batch );
        }
      }

    } catch ( CdRuntimeException ex ) {
      // Ignore-data-line exceptions are rethrown as they are. Other failures are logged and
      // wrapped with the reader's end-user table name and row number, and they propagate out of
      // next.
      if ( ex instanceof OlapBuilderErrorException && ( (OlapBuilderErrorException) ex ).isIgnoreDataLine() ) {
        throw ex;
      }

      OlapLoggers.BUILDER_TABLE.error( "table row error", ex );
      OlapBuilderError error =
          new OlapBuilderError( ex.getError(),
                                OlapBuilderErrorCode.LINE_TABLE_ON_PROCESS_LINE,
                                rowReader.getFullTableNameForEndUser(),
                                rowReader.rowNumberForEndUser() );
      throw new OlapBuilderErrorException( ex, error );
    }
  }

  private OlapBuilderTableRowBatch addRowToBatch( @Nullable OlapBuilderTableRowBatch batch,
                                                  IOlapBuilderTableRow row ) {
    if ( batch == null ) {
      // The batch is created on its first kept row and records the reader's rowNb at that moment.
      batch = new OlapBuilderTableRowBatch( rowReader.rowNb() );
    }

    batch.addRow( row );

    return batch;
  }

  public static IOlapBuilderTableRow createShareableRow( List<IOlapBuilderDataColumnDef> columns,
                                                         IOlapBuilderTableRow row ) {
    // Sized by the column count but indexed by column.getIndex(), so each selected column's index
    // must be below columns.size(). Slots for columns that are not selected stay null.
    Comparable[] values = new Comparable[columns.size()];

    for ( int idx = 0; idx < columns.size(); idx++ ) {
      IOlapBuilderDataColumnDef column = columns.get( idx );
      if ( column.isForTableSelect() ) {
        values[column.getIndex()] = row.getJavaNativeDataValue( column );
      }
    }

    return new OlapBuilderTableResolvedRow( values );
  }

  private void onNextRow( OlapBuilderTableRowProcessingTaskExecutor processingExecutor ) {
    count++;

    // Runs on every 100000th row. The overall speed uses startMS, and the interval speed uses
    // periodStartMS. Example: an interval of 2000 ms gives 100000 * 1000 / 2000 = 50000 rows/s.
    // The progress event receives the interval speed, and the log shows both speeds.
    if ( count % PERIOD_ROW_COUNT == 0 ) {
      long elapsedMS = System.currentTimeMillis() - startMS;
      int speed = (int) ( count * 1000.0 / elapsedMS );

      long periodMS = System.currentTimeMillis() - periodStartMS;
      int periodSpeed = (int) ( PERIOD_ROW_COUNT * 1000 / periodMS );

      int queuedTaskCount = processingExecutor.getQueuedTaskCount();
      long queueTaskSize = processingExecutor.getQueueTaskSize();

      OlapBuilderTableProcessingInfo tableInfo = rowReaderInfo.getTableInfo();
      tableInfo.onTablePartitionReadProgress( context, rowReader, count, periodSpeed, queuedTaskCount, queueTaskSize );

      Logger logger = context.getLoggers().builderTable();
      if ( logger.isDebugEnabled() ) {
        logger.debug( String.format(
            "table [%s] [ partition : %s ] has read %s rows [ rows/sec (t) : %s ] [ rows/sec "
            + "(i) : %s ] [ processing-queue : %d / %d ]",
            table.getName(),
            rowReader.getName(),
            CdStringUtils.formatNice( count ),
            CdStringUtils.formatNice( speed ),
            CdStringUtils.formatNice( periodSpeed ),
            queuedTaskCount,
            queueTaskSize ) );
      }

      // Restarted after the report, so the next interval does not include the time spent
      // reporting.
      periodStartMS = System.currentTimeMillis();
    }
  }
}
