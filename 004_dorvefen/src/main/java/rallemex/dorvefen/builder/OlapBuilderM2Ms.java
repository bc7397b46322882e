/*
 * Keeps one many-to-many fact store per definition, split across two concurrent maps: a main map,
 * and a diff map that takes stores built during an incremental load while a backup runs. Builders
 * get stores through getOrCreateMany2Many. Readers use getMany2Many, which refuses to serve while
 * a diff is pending, so commitDiff must run first to merge each diff into its main store or adopt
 * it. save and restore write or read a single file per schema, using the main map for full loads
 * and the diff map for incremental ones. An incremental restore commits at once.
 */
package rallemex.dorvefen.builder;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderManyToManyFactsDef;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.stats.OlapM2MsStats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OlapBuilderM2Ms {
    //---------------------------------------------------------------------------------------------
    private static            long                          SHALLOW_SIZE_OF = -1;
    /**
     * Committed stores keyed by definition; concurrent so that parallel builders can use
     * computeIfAbsent on it.
     */
    private final             Map<OlapBuilderM2MDef, OlapBuilderM2M> m2mCache = new ConcurrentHashMap<>();
    /**
     * Stores built by an incremental load during a backup, kept apart so the backup can save just
     * the changes; emptied by commitDiff.
     */
    private final             Map<OlapBuilderM2MDef, OlapBuilderM2M> m2mCacheDiff = new ConcurrentHashMap<>();
    //---------------------------------------------------------------------------------------------
    public List<OlapM2MsStats> createStats(OlapUnresolvedRowsManager uRowsManager) {
        // Only committed stores are reported, so an uncommitted diff adds nothing; unresolved-row
        // figures come from the manager, keyed by the facts definition.
        List<OlapM2MsStats> stats = new ArrayList<>();
        for (OlapBuilderM2M m2m : m2mCache.values()) {
            IOlapBuilderManyToManyFactsDef def         = m2m.getDefinition().getM2m();
            String                         name        = def.getName();
            long                           rowCount    = m2m.size();
            long                           ramSize     = m2m.sizeOf();
            long                           uRowsCount = uRowsManager.getM2MsUnresolvedRowsCountForStatistics(
                def);
            long                           uRowsSize  = uRowsManager.getM2MsUnresolvedRowsRamSizeForStatistics(
                def);
            stats.add(new OlapM2MsStats(name, rowCount, ramSize, uRowsCount, uRowsSize));
        }
        return stats;
    }
    //---------------------------------------------------------------------------------------------
    public List<OlapM2MsStats> createIncrLoadStats(OlapUnresolvedRowsManager uRowsManager) {
        // Like createStats, but only row counts are gathered; both RAM figures passed to the stats
        // are 0.
        List<OlapM2MsStats> stats = new ArrayList<>();
        for (OlapBuilderM2M m2m : m2mCache.values()) {
            IOlapBuilderManyToManyFactsDef def         = m2m.getDefinition().getM2m();
            String                         name        = def.getName();
            long                           rowCount    = m2m.size();
            long                           ramSize     = 0;
            long                           uRowsCount = uRowsManager.getM2MsUnresolvedRowsCountForStatistics(
                def);
            long                           uRowsSize  = 0;
            stats.add(new OlapM2MsStats(name, rowCount, 0, uRowsCount, 0));
        }
        return stats;
    }
    //---------------------------------------------------------------------------------------------
    public long sizeOf() {
        // Both maps empty gives 0 without measuring the shallow size at all.
        if (m2mCache.isEmpty() && //
            m2mCacheDiff.isEmpty()) {
            return 0;
        }

        // For example, a cached shallow size of 32 plus stores of 1000 and 500 bytes gives 1532.
        long size = SHALLOW_SIZE_OF != -1 //
                    ? SHALLOW_SIZE_OF //
                    : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        for (OlapBuilderM2M m2m : m2mCache.values()) {
            size += m2m.sizeOf();
        }
        for (OlapBuilderM2M m2m : m2mCacheDiff.values()) {
            size += m2m.sizeOf();
        }
        return size;
    }
    //---------------------------------------------------------------------------------------------
    public void clear() {
        m2mCache.clear();
        m2mCacheDiff.clear();
    }
    //---------------------------------------------------------------------------------------------
    public OlapBuilderM2M getOrCreateMany2Many(OlapBuilderContext context, OlapBuilderM2MDef definition) {
        Map<OlapBuilderM2MDef, OlapBuilderM2M> cache;
        // Only an incremental load that coincides with a backup goes to the diff map; a full load,
        // or an incremental load without a backup, writes straight into the main map.
        if (context.isIncrLoad() && //
            context.isBackuping()) {
            cache = m2mCacheDiff;
        } else {
            cache = m2mCache;
        }
        // computeIfAbsent creates at most one store per definition, so concurrent builders of the
        // same definition share it.
        OlapBuilderM2M m2m = cache //
                             .computeIfAbsent(definition, //
                                              key -> new OlapBuilderM2M(definition));
        return m2m;
    }
    //---------------------------------------------------------------------------------------------
    public OlapBuilderM2M getMany2Many(OlapBuilderM2MDef definition) {
        // a pending diff (incremental load while backing up) must be committed first
        if (m2mCacheDiff.get(definition) != null) {
            throw new RuntimeException(
                "internal error: incr. load not committed for m2m : " + definition);
        }

        // Reaching here means no diff is pending; a definition never built is treated as an
        // internal error rather than returned as null.
        OlapBuilderM2M m2m = m2mCache.get(definition);
        if (m2m == null) {
            throw new RuntimeException("internal error: missing m2m : " + definition);
        }
        return m2m;
    }
    //---------------------------------------------------------------------------------------------
    public void commitDiff() {
        // A diff whose definition already has a committed store is merged into it; otherwise the
        // diff object itself becomes the committed store.
        for (OlapBuilderM2M diff : m2mCacheDiff.values()) {
            OlapBuilderM2MDef def = diff.getDefinition();
            OlapBuilderM2M    m2m = m2mCache.get(def);
            if (m2m != null) {
                m2m.commitDiff(diff);
            } else {
                m2mCache.put(def, diff);
            }
        }
        // Clearing after the loop is what lets getMany2Many serve these definitions again.
        m2mCacheDiff.clear();
    }
    //---------------------------------------------------------------------------------------------
    public void save(M_BackupContext context) throws IOException {
        Map<OlapBuilderM2MDef, OlapBuilderM2M> cache;

        S_BackupMode mode = context.getMode();
        // Any other mode neither writes nor logs.
        if (mode == S_BackupMode.FULL_LOAD) {
            cache = m2mCache;
        } else if (mode == S_BackupMode.INCR_LOAD) {
            cache = m2mCacheDiff;
        } else {
            return;
        }

        if (context.isCancelling()) {
            return;
        }

        long startMS = System.currentTimeMillis();
        OlapLoggers.BACKUP //
                   .info("[backup] saving m2m for schema [" + context.getSchemaName() + "] [" +
                         cache.size() + "]");

        if (!cache.isEmpty()) {
            OlapEngineBackupConfiguration configuration = context.getConfiguration();
            File                          dir           = context.getM2MsDir();
            // One fixed file name holds every store: an int count, then each store's own
            // serialized form in map iteration order.
            File file = new File(dir, "m2m.icc-data");
            S_BackupOutputStream out = new S_BackupOutputStream(configuration, file);
            try {
                out.writeInt(cache.size());

                for (OlapBuilderM2M m2m : cache.values()) {
                    // On cancellation the loop stops, so fewer stores than the written count may
                    // follow, and sync is skipped.
                    if (context.isCancelling()) {
                        break;
                    }
                    m2m.save(context, out);
                }

                if (!context.isCancelling()) {
                    out.sync();
                }
            } finally {
                // Closed in finally, so the stream is released on failure or cancellation as well.
                out.close();
            }
        }

        OlapLoggers.BACKUP.info("[backup] saved m2m for schema [" + context.getSchemaName() +
                                "] [ " + CdTimeUtils.formatMillisEx(startMS) + " ]");
    }
    //---------------------------------------------------------------------------------------------
    public void restore(M_RestoreContext context) throws IOException {
        S_BackupMode mode = context.getMode();
        // Any other mode restores nothing and logs nothing.
        if (mode != S_BackupMode.FULL_LOAD && //
            mode != S_BackupMode.INCR_LOAD) {
            return;
        }

        if (context.isCancelling()) {
            return;
        }

        long startMS = System.currentTimeMillis();
        OlapLoggers.BACKUP.info("[backup] restoring m2m for schema [" + context.getSchemaName() +
                                "]");

        OlapEngineBackupConfiguration configuration = context.getConfiguration();
        File                          dir           = context.getM2MsDir();
        File file = new File(dir, "m2m.icc-data");
        // No file, as when save skipped an empty map, leaves the maps untouched and only logs.
        if (file.exists()) {
            S_BackupInputStream in = new S_BackupInputStream(configuration, file);
            try {
                Map<OlapBuilderM2MDef, OlapBuilderM2M> cache;
                if (mode == S_BackupMode.FULL_LOAD) {
                    cache = this.m2mCache;
                } else {
                    cache = this.m2mCacheDiff;
                }

                int count = in.readInt();
                // Stops early on cancellation; stores read so far stay in the map.
                for (int ii = 0; ii < count && !context.isCancelling(); ii++) {
                    OlapBuilderM2M m2m = OlapBuilderM2M.restore(context, in);
                    // put replaces any store already held for the same definition.
                    cache.put(m2m.getDefinition(), m2m);
                }
                // An incremental restore is merged right away, so afterwards getMany2Many finds no
                // pending diff.
                if (cache == this.m2mCacheDiff) {
                    commitDiff();
                }
                // Reached only when reading succeeded; the stream is closed quietly in finally in
                // every case.
                in.sync();
            } finally {
                in.closeQuietly();
            }
        }

        OlapLoggers.BACKUP.info("[backup] restored m2m for schema [" + context.getSchemaName() +
                                "] [ " + CdTimeUtils.formatMillisEx(startMS) + " ]");
    }
    //---------------------------------------------------------------------------------------------
}
