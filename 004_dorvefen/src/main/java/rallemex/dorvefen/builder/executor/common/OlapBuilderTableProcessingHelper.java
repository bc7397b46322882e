package rallemex.dorvefen.builder.executor.common;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableRequestedPartitionKeys;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.executor.rowreading.OlapBuilderTableRowReadingTaskFactory;
import rallemex.dorvefen.builder.executor.rowreading.OlapBuilderTableRowReadingTaskInfo;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.impl.browsing.IOlapBuilderBrowsingDataTableInfo;
import rallemex.dorvefen.builder.offline.read.OlapBuilderOfflineReadHelper;
import rallemex.dorvefen.builder.offline.write.OlapBuilderOfflineWriteHelper;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorTaskSchedulingPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reads tables and hands their rows to the listeners registered on them (dimension and fact
 * builders, views...): each table is initialized, its row readers (one per partition) are read by
 * the reading executor and their rows processed by the processing executor, then the table is
 * completed.
 */
public final class OlapBuilderTableProcessingHelper {

    private OlapBuilderTableProcessingHelper() {
    }

    public static void processTables(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                     OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy,
                                     Collection<? extends IOlapBuilderDataTableDef> tables) {
        for (IOlapBuilderDataTableDef table : tables) {
            // Checked before each table, so a cancel takes effect at the next table; this check
            // does not interrupt the table being read.
            context.assertNotCancelling("table-processing");
            processTable(context, connectionPool, processingSchedulingPolicy, table);
        }
    }

    private static void processTable(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                     OlapThreadPoolExecutorTaskSchedulingPolicy processingSchedulingPolicy, IOlapBuilderDataTableDef<?> table) {
        OlapBuilderTableProcessingInfo tableInfo = new OlapBuilderTableProcessingInfo(table.getName());
        try {
            // preInit and init run before any reader is created, since readers come from the
            // initialized table.
            table.preInit(context);
            table.init(context);

            // a load from an offline snapshot reads the rows it keeps; a load writing one keeps the rows it reads
            OlapBuilderOfflineReadHelper offlineRead = context.isOfflineReadActive() ? context.getOfflineReadHelper() : null;
            // From an offline snapshot, the table's own readers, requested partitions and
            // scheduling policy are not used.
            List<IOlapBuilderTableRowReader> readers = offlineRead != null ? offlineRead.createRowReaders(table)
                    : table.createRowReaders(context, processingSchedulingPolicy, connectionPool, requestedPartitions(context, table), -1);
            OlapBuilderOfflineWriteHelper offlineWrite = context.getOfflineWriteHelper();
            if (offlineWrite != null) {
                // Both can be active at once: rows read from a snapshot are then recorded again.
                readers = offlineWrite.recordRowReaders(table, readers);
            }
            table.onTableRowProcessingStarted(context);
            // Progress is reported with one partition per reader.
            tableInfo.onTableReadStarted(context, readers.size());

            List<OlapBuilderTableRowReadingTaskInfo<?>> infos = new ArrayList<>(readers.size());
            for (IOlapBuilderTableRowReader reader : readers) {
                infos.add(new OlapBuilderTableRowReadingTaskInfo<>(tableInfo, reader, processingSchedulingPolicy));
            }
            OlapBuilderTableRowReadingTaskFactory tasks = new OlapBuilderTableRowReadingTaskFactory(context, infos, processingSchedulingPolicy,
                                                                                                    browsingInfo(table));
            // Every reader becomes one reading task; read completion is reported only after
            // process returns.
            context.getBuilderReadingExecutor().process(context, tasks);
            tableInfo.onTableReadCompleted(context);

            // Checked again so that a cancelled load never reaches the table's completion step.
            context.assertNotCancelling("table-processing");
            table.onTableProcessingCompleted(context);
            tableInfo.onTableProcessingCompleted(context);
        } finally {
            // Runs whatever the outcome, including when preInit or init throws.
            table.onTableProcessingFinally(context);
        }
    }

    /**
     * The partitions to (re)load for the table, when some are requested.
     */
    @Nullable
    private static OlapBuilderTableRequestedPartitionKeys requestedPartitions(OlapBuilderContext context, IOlapBuilderDataTableDef<?> table) {
        List<IOlapBuilderTablePartitionKey> keys = context.getRequestedTablePartitionKeys().get(table);
        // No entry for the table gives null, which differs from an empty list: an empty list
        // yields keys with no names.
        if (keys == null) {
            return null;
        }
        List<String> names = new ArrayList<>(keys.size());
        for (IOlapBuilderTablePartitionKey key : keys) {
            // Partitions are requested by their string value.
            names.add(key.getStrValue());
        }
        return new OlapBuilderTableRequestedPartitionKeys(names);
    }

    @Nullable
    private static IOlapBuilderBrowsingDataTableInfo browsingInfo(IOlapBuilderDataTableDef<?> table) {
        // One-element array so the lambda can set the result; with several browsing listeners the
        // last one visited wins, and with none the result is null.
        IOlapBuilderBrowsingDataTableInfo[] info = new IOlapBuilderBrowsingDataTableInfo[1];
        table.forEachListener((IOlapBuilderTableListener listener) -> {
            if (listener instanceof IOlapBuilderBrowsingDataTableInfo browsing) {
                info[0] = browsing;
            }
        });
        return info[0];
    }
}
