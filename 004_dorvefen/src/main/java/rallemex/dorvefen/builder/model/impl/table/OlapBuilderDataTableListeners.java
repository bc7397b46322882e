/*
 * Holds an ordered list of table listeners and relays each stage of table processing to them:
 * pre-init, init, started, each row or row batch, each completed partition, completed, and
 * finally. Every fire method calls the listeners in insertion order and then, if the context
 * enables incremental-load row logging, writes one debug line to the incremental-load row logger.
 * Row and batch events can be vetoed: the first listener that returns false stops delivery to the
 * rest, and the log line is skipped. listeners() hands out the live list, so callers share this
 * state and can change it.
 */
package rallemex.dorvefen.builder.model.impl.table;

import rallemex.common.collection.CdAction;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * listeners container utility class
 */
public class OlapBuilderDataTableListeners {
    /**
     * Insertion order is the call order. Duplicates are allowed, so a listener added twice is
     * notified twice.
     */
    private final List<IOlapBuilderTableListener> listeners = new ArrayList<>();

    /**
     * Returns the backing list itself, not a copy; changes made through it affect every later fire
     * call.
     */
    public List<IOlapBuilderTableListener> listeners() {
        return listeners;
    }

    /**
     * True only if every listener reports fact building. With no listeners the loop never runs, so
     * the result is true.
     */
    public boolean isForFactBuilding() {
        for (IOlapBuilderTableListener listener : listeners) {
            if (!listener.isForFactBuilding()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void addListener(IOlapBuilderTableListener listener) {
        // Null is rejected here, so the fire loops never hold a null listener that entered through
        // this method.
        if (listener == null) {
            throw new RuntimeException("internal error: inconsistent table listeners usage");
        }
        listeners.add(listener);
    }

    public void removeListener(IOlapBuilderTableListener listener) {
        // List.remove drops only the first equal entry and does nothing if the listener is absent.
        listeners.remove(listener);
    }

    public void clearAllListeners() {
        listeners.clear();
    }

    /**
     * Applies the action to each listener in insertion order. An exception from the action stops
     * the remaining calls.
     */
    public void forEachListener(CdAction<IOlapBuilderTableListener> action) {
        for (IOlapBuilderTableListener listener : listeners) {
            action.apply(listener);
        }
    }

    public void fireTableProcessingPreInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingPreInit(context, tabularData);
        }
        // The log line is written only after all listeners returned. An exception from any
        // listener skips the remaining listeners and the log.
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format("[incr-load-rows] processing-pre-init [%s:%s]",
                    tabularData.isView(),
                    tabularData.getName()
            ));
        }
    }

    public void fireTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingInit(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format("[incr-load-rows] processing-init [%s:%s]",
                    tabularData.isView(),
                    tabularData.getName()
            ));
        }
    }

    public void fireTableProcessingStarted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingStarted(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format("[incr-load-rows] processing-started [%s:%s]",
                    tabularData.isView(),
                    tabularData.getName()
            ));
        }
    }

    public boolean fireTableNewRow(OlapBuilderContext context,
                                   IOlapBuilderTabularDataDef tabularData,
                                   IOlapBuilderTabularDataDef originalTable,
                                   List<IOlapBuilderDataColumnDef> columns,
                                   @Nullable IOlapBuilderTablePartitionKey partitionKey,
                                   int rowNb,
                                   IOlapBuilderTableRow data) {
        // Listeners receive originalTable before tabularData, the reverse of this method's
        // parameter order.
        for (IOlapBuilderTableListener listener : listeners) {
            if (!listener.onNewRow(context,
                    originalTable,
                    tabularData,
                    columns,
                    partitionKey,
                    rowNb,
                    data
            )) {
                // Short-circuits: with listeners A then B, if A returns false, B never sees the
                // row and the caller gets false.
                return false;
            }
        }
        // Logging is skipped when context is null, in addition to when row logging is off.
        if (context != null && context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format("[incr-load-rows] processing-row [%s:%s] [%s:%s] [%s] [%s]",
                    tabularData.isView(),
                    tabularData.getName(),
                    originalTable.isView(),
                    originalTable.getName(),
                    partitionKey,
                    rowNb
            ));
        }
        // Also returned when there are no listeners, so an empty container accepts every row.
        return true;
    }

    public boolean fireTableNewRows(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData,
            IOlapBuilderTabularDataDef originalTable,
            List<IOlapBuilderDataColumnDef> columns,
            @Nullable IOlapBuilderTablePartitionKey partitionKey,
            int batchRowOffset,
            List<IOlapBuilderTableRow> rows
    ) {
        for (IOlapBuilderTableListener listener : listeners) {
            // Same veto rule as for single rows, applied to the whole batch: one false rejects the
            // batch for all later listeners.
            if (!listener.onNewRows(context,
                    originalTable,
                    tabularData,
                    columns,
                    partitionKey,
                    batchRowOffset,
                    rows
            )) {
                return false;
            }
        }
        // The log records the offset and the batch size, e.g. a 500-row batch at offset 1000 ends
        // with "[1000] [500]".
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format(
                    "[incr-load-rows] processing-rows [%s:%s] [%s:%s] [%s] [%s] [%s]",
                    tabularData.isView(),
                    tabularData.getName(),
                    originalTable.isView(),
                    originalTable.getName(),
                    partitionKey,
                    batchRowOffset,
                    rows.size()
            ));
        }
        return true;
    }

    public void fireTableProcessingPartitionCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey partitionKey) {
        // Sent once for each completed partition, with that partition's key. Listeners cannot veto
        // this event.
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingPartitionCompleted(context, tabularData, partitionKey);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format("[incr-load-rows] processing-partition-completed [%s:%s] [%s]",
                    tabularData.isView(),
                    tabularData.getName(),
                    partitionKey
            ));
        }
    }

    public void fireTableProcessingCompleted(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingCompleted(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format("[incr-load-rows] processing-completed [%s:%s]",
                    tabularData.isView(),
                    tabularData.getName()
            ));
        }
    }

    public void fireTableProcessingFinally(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        // Listeners are called in order here as well, with no exception handling of their own.
        for (IOlapBuilderTableListener listener : listeners) {
            listener.onTableProcessingFinally(context, tabularData);
        }
        if (context.isIncrLoadLogRows()) {
            OlapLoggers.BUILDER_INCR_LOAD_ROWS.debug(String.format("[incr-load-rows] processing-finally [%s:%s]",
                    tabularData.isView(),
                    tabularData.getName()
            ));
        }
    }
}
