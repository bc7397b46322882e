package rallemex.dorvefen.housekeeper;

import rallemex.dorvefen.common.executor.OlapThreadFactory;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs the cleanup jobs one after the other on a background thread; a failing job is logged.
 */
public class M_DefaultHouseKeeper implements M_HouseKeeper {

    /**
     * A single thread runs the jobs one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new OlapThreadFactory("house-keeper"));

    @Override
    public void cleanup(M_HouseKeeperJob job) {
        try {
            executor.submit(() -> {
                try {
                    job.run();
                } catch (RuntimeException ex) {
                    OlapLoggers.GENERAL.error("[house-keeper] job error : " + job.getInfoForError(), ex);
                }
            });
        } catch (RejectedExecutionException ex) {
            // After shutdownNow() the executor refuses new jobs; each one is dropped with a
            // warning.
            OlapLoggers.GENERAL.warn("[house-keeper] job not run (shutting down) : " + job.getInfoForError());
        }
    }

    @Override
    public void shutdownNow() {
        // Interrupts the running job and drops the queued ones without logging them.
        executor.shutdownNow();
    }
}
