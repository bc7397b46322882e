/*
 * Processes rows in batches of up to 10000. When a batch is full, or at table completion, the
 * default hierarchy builder first takes the whole batch on the calling thread. Each other builder
 * then gets the same batch as a task on a pool of six threads. The caller waits on a latch until
 * every task counts down before starting a new batch. Unlike the main builder, it adds no missing
 * members and makes no base links.
 */
package rallemex.dorvefen.builder.model.builders.dimension;

import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class OlapBuilderDimensionBuilderExperimental<T extends IOlapBuilderHierarchyDef> {
    private static final int BATCH_SIZE = 10000;
    private final ExecutorService executors;
    private final int defaultHierarchyBuilderIndex;
    private final List<IOlapBuilderDimensionListener> hierarchyBuilders;
    private List<IOlapBuilderTableRow> dataBatch;
    /**
     * Counts every row received; used only in log messages.
     */
    private int rowNB = 0;

    public OlapBuilderDimensionBuilderExperimental(int defaultHierarchyBuilderIndex, List<IOlapBuilderDimensionListener> hierarchyBuilders) {
        this.executors = Executors.newFixedThreadPool(6);
        this.defaultHierarchyBuilderIndex = defaultHierarchyBuilderIndex;
        this.hierarchyBuilders = hierarchyBuilders;
    }

    /**
     * Processes the last partial batch; null means no row arrived.
     */
    void onTableCompleted(OlapBuilderContext context) {
        if (dataBatch != null) {
            processBatch(context);
        }
    }

    /**
     * A full batch is processed only when the next row arrives: row 10001 triggers processing of
     * rows 1 to 10000 and then starts the new batch.
     */
    void onNewRow(OlapBuilderContext context, IOlapBuilderTableRow row) {
        rowNB++;
        if (dataBatch == null) {
            dataBatch = new ArrayList<>(BATCH_SIZE);
        }
        if (dataBatch.size() < BATCH_SIZE) {
            dataBatch.add(row);
            return;
        }

        processBatch(context);
        dataBatch.add(row);
    }

    private void processBatch(OlapBuilderContext context) {
        OlapLoggers.GENERAL.error("executing - base member - batch from row: " + rowNB);
        IOlapBuilderDimensionListener baseHierarchyBuilder = hierarchyBuilders.get(defaultHierarchyBuilderIndex);
        int count = dataBatch.size();
        long startMS = System.currentTimeMillis();
        for (int dd = 0; dd < count; dd++) {
            IOlapBuilderTableRow data = dataBatch.get(dd);
            // The whole batch goes through the default builder before any other builder's task is
            // submitted.
            baseHierarchyBuilder.addToHierarchy(data);
        }
        OlapLoggers.GENERAL.error("executing - base member - : " + CdTimeUtils.formatMillis(System.currentTimeMillis() - startMS));

        OlapLoggers.GENERAL.error("executing batch from row: " + rowNB);
        int size = hierarchyBuilders.size();
        // One count per non-default builder, matching the tasks submitted below.
        CountDownLatch sync = new CountDownLatch(size - 1);
        for (int hh = 0; hh < size; hh++) {
            if (hh != defaultHierarchyBuilderIndex) {
                IOlapBuilderDimensionListener hierarchyBuilder = hierarchyBuilders.get(hh);

                executors.submit(new Task(context, sync, hierarchyBuilder, dataBatch));
            }
        }
        try {
            sync.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        OlapLoggers.GENERAL.error("executing batch: done");

        // A fresh list is allocated for the next batch; all tasks have finished with the old one
        // by this point.
        dataBatch = new ArrayList<>(BATCH_SIZE);
    }

    /**
     * Feeds one builder every row of a batch, after checking for cancellation.
     */
    static class Task implements Runnable {
        private final OlapBuilderContext context;
        private final CountDownLatch sync;
        private final IOlapBuilderDimensionListener hierarchyBuilder;
        private final List<IOlapBuilderTableRow> dataBatch;

        public Task(OlapBuilderContext context, CountDownLatch sync, IOlapBuilderDimensionListener hierarchyBuilder, List<IOlapBuilderTableRow> dataBatch) {
            this.context = context;
            this.sync = sync;
            this.hierarchyBuilder = hierarchyBuilder;
            this.dataBatch = dataBatch;
        }

        @Override
        public void run() {
            long startMS = System.currentTimeMillis();
            try {
                context.assertNotCancelling("add-member");
                int count = dataBatch.size();
                for (int dd = 0; dd < count; dd++) {
                    IOlapBuilderTableRow data = dataBatch.get(dd);
                    hierarchyBuilder.addToHierarchy(data);
                }
            } finally {
                // Counted down in finally, so the waiting caller is released even when
                // cancellation or a builder throws; the timing log below runs only on normal
                // completion.
                sync.countDown();
            }
            OlapLoggers.GENERAL.error("executing batch: hierarchy done: " + hierarchyBuilder.getHierarchyName() + "  " + CdTimeUtils.formatMillis(System.currentTimeMillis() - startMS));
        }
    }
}
