/*
 * Keeps the latest statistics for one schema and marks them obsolete when the schema changes.
 * refreshStats recomputes the main stats under a lock, and recomputes the incremental-load stats
 * only while incremental load is active. The merge, entity-load and incremental-load callbacks
 * flag the current stats as OBSOLETE without recomputing them. The fields are volatile, so readers
 * outside the lock see the last published object.
 */
package rallemex.dorvefen.olap.schema.stats;

import rallemex.dorvefen.olap.schema.OlapSchema;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import static rallemex.dorvefen.builder.OlapBuilderSchemaMain.debugLogIncrLoadDimensionStatistics;
import static rallemex.dorvefen.olap.loggers.OlapLoggers.BUILDER;
import static rallemex.dorvefen.olap.schema.stats.OlapSchemaStatsStatus.NOT_AVAILABLE;
import static rallemex.dorvefen.olap.schema.stats.OlapSchemaStatsStatus.OBSOLETE;

public class OlapSchemaStatsHolder {
    private final Object LOCK = new Object();
    private final String schemaName;
    /**
     * Stays null until the first refreshStats; getStats handles that case.
     */
    private volatile @Nullable OlapSchemaStats stats;
    private volatile @Nullable OlapSchemaFullLoadStats fullLoadStats;
    private volatile @Nullable OlapIncrLoadStats statsIncr;

    public OlapSchemaStatsHolder(String schemaName) {
        this.schemaName = schemaName;
    }

    public OlapSchemaStats refreshStats(OlapSchema schema) {
        synchronized (LOCK) {
            stats = createStats(schema);
            if (schema.isIncrLoadActive()) {
                statsIncr = createIncrLoadStats(schema);
            }
            return stats;
        }
    }

    private OlapSchemaStats createStats(OlapSchema schema) {
        return schema.createStats();
    }

    /**
     * A RuntimeException from the schema is logged as a warning and yields null, so a failed
     * incremental computation does not abort a refresh.
     */
    private @Nullable OlapIncrLoadStats createIncrLoadStats(OlapSchema schema) {
        try {
            return schema.createIncrLoadStats();
        } catch (RuntimeException ex) {
            BUILDER.warn("[builder] could not compute incr. load stats", ex);
            statsIncr = null;
            return null;
        }
    }

    public void onMergeCompleted(OlapSchema schema) {
        OlapSchemaStats current = stats;
        if (current != null) {
            current.setStatus(OBSOLETE);
        }
    }

    public void onLoadEntityCompleted(OlapSchema schema) {
        OlapSchemaStats current = stats;
        if (current != null) {
            current.setStatus(OBSOLETE);
        }
    }

    /**
     * Does nothing while no main stats exist yet. With debug logging on, the incremental stats are
     * recomputed and logged against the previous snapshot; otherwise they are dropped.
     */
    public void onIncrLoadProcessingCompleted(Logger logger, OlapSchema schema) {
        OlapSchemaStats current = stats;
        if (current != null) {
            current.setStatus(OBSOLETE);
            if (logger.isDebugEnabled()) {
                OlapIncrLoadStats previousIncr = statsIncr;
                statsIncr = createIncrLoadStats(schema);
                debugLogIncrLoadDimensionStatistics(logger, schema.getName(), previousIncr, statsIncr);
            } else {
                statsIncr = null;
            }
        }
    }

    public OlapSchemaStats getStats() {
        OlapSchemaStats current = stats;
        // The object is built fresh on each call with status NOT_AVAILABLE and is not stored, so
        // the next refreshStats still produces the first real stats.
        if (current == null) {
            current = new OlapSchemaStats(getFullLoadStats(), schemaName, NOT_AVAILABLE);
        }
        return current;
    }

    public @Nullable OlapSchemaFullLoadStats getFullLoadStats() {
        return fullLoadStats;
    }

    public void setFullLoadStats(OlapSchemaFullLoadStats stats) {
        fullLoadStats = stats;
    }
}
