package rallemex.dorvefen.olap.schema.stats;

import rallemex.common.cache.CdLRUCacheStats;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.cube.OlapRegularCube;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import static rallemex.dorvefen.olap.schema.stats.OlapSchemaStats.formatCount;
import static rallemex.dorvefen.olap.schema.stats.OlapSchemaStats.println;

/**
 * Where the time goes while the facts of a measure group are built: rows processed, time spent
 * resolving the members, building the pages and waiting for the page locks.
 */
public class OlapSchemaFactsBuilderStats {

    private final String configuration;
    private final String name;
    private final long startMS = System.currentTimeMillis();
    /**
     * Holds -1 until onFactsProcessingCompleted. It is volatile so formatElapsedTime on another
     * thread sees the end time.
     */
    private volatile long endMS = -1;

    /**
     * Atomic counters: the on... callbacks may run on several threads at once without losing
     * counts.
     */
    private final AtomicLong rowCount = new AtomicLong();
    private final AtomicLong batchCount = new AtomicLong();
    private final AtomicLong fullNS = new AtomicLong();
    private final AtomicLong resolveNS = new AtomicLong();
    private final AtomicLong pageNS = new AtomicLong();
    private final AtomicLong pageLockCount = new AtomicLong();
    private final AtomicLong pageLockNS = new AtomicLong();
    private volatile CdLRUCacheStats[] resolveMemberCacheStats;

    public OlapSchemaFactsBuilderStats(String configuration, OlapRegularCube cube, OlapBuilderFacts<?> facts) {
        this.configuration = configuration;
        this.name = cube.getNameX() + "." + facts.getMeasureGroupName();
    }

    public String getName() {
        return name;
    }

    /**
     * Called once per batch: rows and time add up, and the batch count grows by one.
     */
    public void onFullProcessed(OlapBuilderContext context, int rows, long elapsedNS) {
        rowCount.addAndGet(rows);
        batchCount.incrementAndGet();
        fullNS.addAndGet(elapsedNS);
    }

    public void onResolveProcessed(long elapsedNS) {
        resolveNS.addAndGet(elapsedNS);
    }

    public void onPageProcessed(long elapsedNS) {
        pageNS.addAndGet(elapsedNS);
    }

    /**
     * Waits are counted here; their durations arrive apart through onPageLockNS.
     */
    public void onPageLock() {
        pageLockCount.incrementAndGet();
    }

    public void onPageLockNS(long elapsedNS) {
        pageLockNS.addAndGet(elapsedNS);
    }

    /**
     * The caches resolving the members of the facts rows, one per resolved dimension.
     */
    public void reportResolveMemberCacheStats(CdLRUCacheStats[] stats) {
        // Cloned, so later changes to the caller's array do not alter the report. Entries may be
        // null; print skips them.
        this.resolveMemberCacheStats = stats.clone();
    }

    public void onFactsProcessingCompleted(IOlapContextLoggers loggers) {
        // Set before logging, so the time logged and any later formatElapsedTime report the same
        // fixed duration.
        endMS = System.currentTimeMillis();
        Logger logger = loggers.builderFacts();
        // The report is built only when info logging is enabled.
        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            print(sb);
            logger.info("[facts] " + name + " completed in " + formatElapsedTime() + "\n" + sb);
        }
    }

    /**
     * Until the facts are completed, the time elapsed so far.
     */
    public String formatElapsedTime() {
        // e.g. started at 1000 ms and not completed at 4500 ms gives 3500 ms so far.
        long end = endMS != -1 ? endMS : System.currentTimeMillis();
        return CdTimeUtils.formatMillis(end - startMS);
    }

    public void print(StringBuilder sb) {
        println(sb, "  configuration : " + configuration);
        println(sb, "  rows          : " + formatCount(rowCount.get()) + " (batches: " + formatCount(batchCount.get()) + ")");
        println(sb, "  processing    : " + CdTimeUtils.formatNanos(fullNS.get()));
        println(sb, "  resolve       : " + CdTimeUtils.formatNanos(resolveNS.get()));
        println(sb, "  pages         : " + CdTimeUtils.formatNanos(pageNS.get()));
        println(sb, "  page-locks    : " + formatCount(pageLockCount.get()) + " (" + CdTimeUtils.formatNanos(pageLockNS.get()) + ")");
        // Read once into a local, since reportResolveMemberCacheStats may replace the field
        // meanwhile.
        CdLRUCacheStats[] cacheStats = resolveMemberCacheStats;
        if (cacheStats != null) {
            for (CdLRUCacheStats stats : cacheStats) {
                if (stats != null) {
                    println(sb, "  resolve-cache : " + stats);
                }
            }
        }
    }
}
