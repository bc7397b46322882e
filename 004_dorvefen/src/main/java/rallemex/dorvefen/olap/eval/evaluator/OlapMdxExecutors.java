package rallemex.dorvefen.olap.eval.evaluator;

import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.common.executor.OlapThreadPoolExecutorServiceListenerAdapter;
import rallemex.dorvefen.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.dorvefen.olap.eval.evaluator.monitoring.OlapMdxExecutorMonitoring;
import rallemex.dorvefen.olap.eval.extra.OlapMdxExtraExecutor;
import rallemex.dorvefen.olap.eval.facts.cells.OlapFactsCellEvaluationTaskFactory;
import rallemex.dorvefen.olap.eval.facts.cells.OlapMdxCellExecutor;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * The thread pools and limits of an MDX evaluation profile: cell tasks and extra tasks (those run
 * while cells are evaluated) have their own pool, and at most maxActiveRequests statements run at
 * the same time (no limit when null).
 */
public class OlapMdxExecutors {
    private final OlapEngineMdxEvalProfile profile;
    private final OlapMdxCellExecutor cellExecutor;
    private final OlapMdxExtraExecutor extraExecutor;
    @Nullable
    private final Semaphore activeRequests;

    public OlapMdxExecutors(OlapEngineMdxEvalProfile profile, int cellThreadCount, int extraThreadCount, @Nullable Integer maxActiveRequests,
                            OlapMdxExecutorMonitoring monitoring) {
        this.profile = profile;
        this.cellExecutor = new OlapMdxCellExecutor(profile.getName(), cellThreadCount);
        this.extraExecutor = new OlapMdxExtraExecutor(profile.getName(), extraThreadCount);
        // A fair semaphore hands free slots to waiting statements in arrival order.
        this.activeRequests = maxActiveRequests != null ? new Semaphore(maxActiveRequests, true) : null;
        monitoring.onCreateCellExecutor(profile, cellExecutor);
        monitoring.onCreateExtraExecutor(profile, extraExecutor);
    }

    public OlapEngineMdxEvalProfile getProfile() {
        return profile;
    }

    public int cellThreadCount() {
        return cellExecutor.threadCount();
    }

    public int extraThreadCount() {
        return extraExecutor.threadCount();
    }

    /**
     * Waits for a free statement slot, checking every second whether the request is cancelled; a
     * cancelled request gets a cancelled permit.
     */
    public OlapMdxExecutionPermit acquireExecutionPermit(IOlapCancellingContext context) {
        // Without a limit the permit holds no semaphore, so releasing it does nothing.
        if (activeRequests == null) {
            return new OlapMdxExecutionPermit(null, false);
        }
        try {
            // The wait is timed rather than a plain acquire(), so a cancelled request stops
            // waiting within about a second instead of blocking until a slot frees.
            while (!activeRequests.tryAcquire(1, TimeUnit.SECONDS)) {
                if (context.isCancelling()) {
                    // The slot was not acquired; the cancelled flag keeps release() from returning
                    // one.
                    return new OlapMdxExecutionPermit(activeRequests, true);
                }
            }
            return new OlapMdxExecutionPermit(activeRequests, false);
        } catch (InterruptedException ex) {
            // This restores the interrupt flag for the caller. The permit is cancelled because no
            // slot was taken.
            Thread.currentThread().interrupt();
            return new OlapMdxExecutionPermit(activeRequests, true);
        }
    }

    public void releaseExecutionPermit(OlapMdxExecutionPermit permit) {
        permit.release();
    }

    /**
     * Runs the tasks on the cell pool and waits for their completion.
     */
    public void executeForCellsProcessing(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory tasks, OlapMdxExecutionPermit permit) {
        // With a cancelled permit the tasks are not run, and the method returns without error.
        if (permit.isCancelled()) {
            return;
        }
        cellExecutor.processTasks(context, queueSize(profile.getCellQueueSize()), tasks, new OlapThreadPoolExecutorServiceListenerAdapter());
    }

    /**
     * Runs the tasks on the extra pool (tasks started while cells are evaluated, which must not
     * wait for the cell pool) and waits for their completion.
     */
    public void executeForExtraProcessing(OlapMdxStatementExecutionContext context, OlapFactsCellEvaluationTaskFactory tasks, OlapMdxExecutionPermit permit) {
        if (permit.isCancelled()) {
            return;
        }
        extraExecutor.processTasks(context, queueSize(profile.getExtraQueueSize()), tasks, new OlapThreadPoolExecutorServiceListenerAdapter());
    }

    private static int queueSize(int configured) {
        // A configured size of 0 or less falls back to 256.
        return configured > 0 ? configured : 256;
    }

    public int getTimeoutS(@Nullable Integer requestTimeoutS) {
        return limit(requestTimeoutS, profile.getTimeoutS());
    }

    public int getCellCountMax(@Nullable Integer requestCellCountMax) {
        return limit(requestCellCountMax, profile.getCellCount());
    }

    public int getTidyRowCountMax(@Nullable Integer requestMax) {
        return limit(requestMax, profile.getTidyRowCount());
    }

    public int getTidyColumnCountMax(@Nullable Integer requestMax) {
        return limit(requestMax, profile.getTidyColumnCount());
    }

    public int getTidyCellCountMax(@Nullable Integer requestMax) {
        return limit(requestMax, profile.getTidyCellCount());
    }

    public int getTidyMaterializedAxisTupleCountMax(@Nullable Integer requestMax) {
        return limit(requestMax, profile.getTidyMaterializedAxisTupleCount());
    }

    /**
     * The request may lower the limit of the profile, not raise it; 0 or less means no limit.
     */
    private static int limit(@Nullable Integer requestValue, int profileValue) {
        // For example: request 30 and profile 60 give 30; request 90 and profile 60 give 60;
        // request 0 and profile 60 give 60; request 90 and profile 0 give 90.
        if (requestValue == null || requestValue <= 0) {
            return profileValue;
        }
        if (profileValue <= 0) {
            return requestValue;
        }
        return Math.min(requestValue, profileValue);
    }

    public void shutdown() {
        cellExecutor.shutdownNow();
        extraExecutor.shutdownNow();
    }
}
