/*
 * Merges the lifecycle events of a view fed by several direct underlying tables into one event
 * stream on that view, since each underlying table reports its own init, start, partition,
 * completion and finally events. Init and start events reach the view only on the first call.
 * Completion and finally reach the view only once their call count reaches the view's number of
 * direct underlyings, and partition completions are collected and replayed just before the
 * completion event. All counters, flags and the partition list are guarded by one lock and reset
 * when references are solved or listeners are cleared, so each run starts from zero. The nested
 * row class stores values in an array indexed by column index.
 */
package rallemex.dorvefen.builder.model.impl.view.common;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.pub.view.IOlapColumnDef;
import rallemex.dorvefen.pub.view.IOlapDataTableDef;
import rallemex.dorvefen.pub.view.IOlapDataTableRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class OlapBuilderMultiTableDataViewLogic<VIEW extends OlapBaseBuilderMultiTableDataView>
        extends OlapBuilderBaseDataViewLogic<VIEW> {
    /**
     * Guards every counter, flag and the partition list below, because underlying tables may
     * report their events from different threads.
     */
    private final Object lifeCycleLOCK = new Object();
    /**
     * Each counter counts calls of one lifecycle event since the last reset; init and start use it
     * to let only the first call through, completion and finally to wait for all underlyings.
     */
    private int onTableProcessingInitNotified = 0;
    private int onTableProcessingStartedNotified = 0;
    private int onTableProcessingCompletedNotified = 0;
    private int onTableProcessingFinallyNotified = 0;
    private boolean onPreInitProcessingDone;
    private boolean onInitProcessingDone;
    /**
     * Stays null until the first partition completes; duplicates are dropped by equals, so a
     * partition reported by several underlyings is replayed once.
     */
    private List<IOlapBuilderTablePartitionKey> completedPartitions;

    public OlapBuilderMultiTableDataViewLogic(VIEW view) {
        super(view);
    }

    @Override
    public void onReferenceSolved(OlapBuilderErrorManager errorManager) {
        super.onReferenceSolved(errorManager);
        // Reset after references are solved so counts from an earlier setup cannot hold back or
        // skip events of the next run.
        resetCounters();
    }

    @Override
    public void onClearAllListeners() {
        super.onClearAllListeners();
        resetCounters();
    }

    /**
     * Runs under the lock so that no event handler sees a half-reset state.
     */
    private void resetCounters() {
        synchronized (lifeCycleLOCK) {
            onTableProcessingInitNotified = 0;
            onTableProcessingStartedNotified = 0;
            onTableProcessingCompletedNotified = 0;
            onTableProcessingFinallyNotified = 0;
            onPreInitProcessingDone = false;
            onInitProcessingDone = false;
            completedPartitions = null;
        }
    }

    /**
     * Hook for subclasses, run at most once per reset and while holding the lock, so it must not
     * wait on other event handlers.
     */
    protected void onProcessingPreInit(OlapBuilderContext context) {

    }

    @Override
    public void onTableProcessingPreInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            if (!onPreInitProcessingDone) {
                onPreInitProcessingDone = true;
                onProcessingPreInit(context);
            }
        }
        // Unlike the hook, the parent's pre-init runs for every underlying table, outside the
        // lock.
        super.onTableProcessingPreInit(context, tabularData);
    }

    protected void onProcessingInit(OlapBuilderContext context) {

    }

    @Override
    public void onTableProcessingInit(OlapBuilderContext context, IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            onTableProcessingInitNotified += 1;
            if (onTableProcessingInitNotified > 1) {
                return;
            }
            if (!onInitProcessingDone) {
                onInitProcessingDone = true;
                onProcessingInit(context);
            }
        }
        // Fired outside the lock so view listeners cannot block the other underlyings' handlers.
        view.fireTableProcessingInit(context);
    }

    @Override
    public void onTableProcessingStarted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            onTableProcessingStartedNotified += 1;
            if (onTableProcessingStartedNotified > 1) {
                return;
            }
        }
        view.fireTableProcessingStarted(context);
    }

    @Override
    public void onTableProcessingPartitionCompleted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData, IOlapBuilderTablePartitionKey partition) {
        synchronized (lifeCycleLOCK) {
            if (completedPartitions == null) {
                completedPartitions = new ArrayList<>();
            }

            if (!completedPartitions.contains(partition)) {
                completedPartitions.add(partition);
            }
        }
    }

    @Override
    public void onTableProcessingCompleted(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        // The partition list is copied under the lock and replayed outside it, so late partition
        // reports cannot change the list while it is being iterated.
        List<IOlapBuilderTablePartitionKey> partitions = null;
        synchronized (lifeCycleLOCK) {
            // wait until every direct underlying table has completed
            onTableProcessingCompletedNotified += 1;
            // With three direct underlyings, the first two calls return here and the third replays
            // the partitions and fires completion.
            if (onTableProcessingCompletedNotified < view.getDirectUnderlyingsCount()) {
                return;
            }

            if (completedPartitions != null) {
                partitions = new ArrayList<>(completedPartitions);
            }
        }
        if (partitions != null) {
            for (IOlapBuilderTablePartitionKey partition : partitions) {
                view.fireTableProcessingPartitionCompleted(context, partition);
            }
        }
        // Partitions are always replayed before this event, so view listeners see every partition
        // completion first.
        view.fireTableProcessingCompleted(context);
    }

    @Override
    public void onTableProcessingFinally(OlapBuilderContext context,
            IOlapBuilderTabularDataDef tabularData) {
        synchronized (lifeCycleLOCK) {
            onTableProcessingFinallyNotified += 1;
            // Counted apart from completion, so the view's finally event waits for every
            // underlying's finally call even if some never completed.
            if (onTableProcessingFinallyNotified < view.getDirectUnderlyingsCount()) {
                return;
            }
        }
        view.fireTableProcessingFinally(context);
    }

    /**
     * Row built for a view: values sit in an array sized to the column list and addressed by each
     * column's index, while name lookups go through the given name map.
     */
    public static class OlapNewDataRow implements IOlapDataTableRow {
        private final Comparable[] values;
        private final List<? extends IOlapColumnDef> columns;
        private final Map<String, IOlapBuilderDataColumnDef> mapRowsName;
        private String viewName;

        public OlapNewDataRow(String viewName, Map<String, IOlapBuilderDataColumnDef> mapRowsName, List<? extends IOlapColumnDef> columns) {
            this.viewName = viewName;
            this.columns = columns;
            this.mapRowsName = mapRowsName;
            values = new Comparable[columns.size()];
        }

        @Override
        public List<? extends IOlapColumnDef> getColumns() {
            return columns;
        }

        @Override
        public IOlapColumnDef getColumn(String columnName) {
            // A null name gives null rather than a map lookup; names missing from the map also
            // give null.
            return columnName == null ? null : mapRowsName.get(columnName);
        }

        @Override
        public void set(String columnName, Comparable newValue) {
            set(getExistingColumn(columnName), newValue);
        }

        /**
         * Turns a missing column into an exception naming both the column and the view, which the
         * name-based get and set rely on.
         */
        private IOlapColumnDef getExistingColumn(String columnName) {
            IOlapColumnDef col = getColumn(columnName);
            if (col == null) {
                throw new RuntimeException("Could not find column '" + columnName + "' in view '" + viewName + "'");
            }
            return col;
        }

        @Override
        public void set(IOlapColumnDef columnDef, Comparable newValue) {
            // A null column is ignored silently, unlike the name-based set, which throws for an
            // unknown name.
            if (columnDef == null) {
                return;
            }
            // Array columns keep the value as given; all others are converted to the column's type
            // before being stored.
            if (columnDef.isArray()) {
                values[columnDef.getIndex()] = newValue;
            } else {
                Comparable typedValue = convertValue(columnDef, newValue);
                values[columnDef.getIndex()] = typedValue;
            }
        }

        @Override
        public IOlapDataTableDef getTableDef() {
            // Builds a new definition on each call, sharing this row's view name and column list.
            return new IOlapDataTableDef() {

                @Override
                public String getName() {
                    return viewName;
                }

                @Override
                public List<? extends IOlapColumnDef> getColumns() {
                    return columns;
                }
            };
        }

        @Override
        public Comparable get(IOlapColumnDef columnDef) {
            // A column never set returns null, the array's default.
            return values[columnDef.getIndex()];
        }

        @Override
        public Comparable get(String columnName) {
            return get(getExistingColumn(columnName));
        }
    }
}
