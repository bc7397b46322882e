package rallemex.dorvefen.builder.executor.common;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reports the progress of the reading of a table (all its partitions) to the builder context.
 */
public class OlapBuilderTableProcessingInfo {

    private final String tableName;
    /**
     * Atomic because the partitions of one table may complete on different reading threads.
     */
    private final AtomicLong rowCount = new AtomicLong();

    public OlapBuilderTableProcessingInfo(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Counts only the partitions already completed.
     */
    public long getRowCount() {
        return rowCount.get();
    }

    public void onTableReadStarted(OlapBuilderContext context, int partitionCount) {
        context.onTableReadStarted(tableName, partitionCount, new Date());
    }

    public void onTablePartitionReadStarted(OlapBuilderContext context, IOlapBuilderTableRowReader rowReader) {
        context.onTablePartitionReadStarted(tableName, rowReader.getName(), new Date());
    }

    public void onTablePartitionReadProgress(OlapBuilderContext context, IOlapBuilderTableRowReader rowReader, long readRowCount, int readRowCountPerSec,
                                             int processingQueuedTaskCount, long processingQueueTaskSize) {
        context.onTablePartitionReadProgress(tableName, rowReader.getName(), new Date(), readRowCount, readRowCountPerSec, processingQueuedTaskCount,
                                             processingQueueTaskSize);
    }

    public void onTablePartitionReadCompleted(OlapBuilderContext context, IOlapBuilderTableRowReader rowReader, long readRowCount) {
        // Added before the event is sent, so getRowCount already includes this partition.
        rowCount.addAndGet(readRowCount);
        context.onTablePartitionReadCompleted(tableName, rowReader.getName(), new Date(), readRowCount);
    }

    public void onTablePartitionProcessingCompleted(OlapBuilderContext context, IOlapBuilderTableRowReader rowReader) {
        context.onTablePartitionProcessingCompleted(tableName, rowReader.getName(), new Date());
    }

    public void onTableReadCompleted(OlapBuilderContext context) {
        // The total is the sum over all partitions, e.g. partitions of 100, 250 and 0 rows give
        // 350.
        context.onTableReadCompleted(tableName, new Date(), rowCount.get());
    }

    public void onTableProcessingCompleted(OlapBuilderContext context) {
        context.onTableProcessingCompleted(tableName, new Date());
    }
}
