/*
 * Holds the engine-wide caches and keeps them current as schemas change. These are per-key MDX
 * result caches backed by one global result cache, per-schema tuple evaluators and schema caches,
 * registered session cache managers, and a queue of MDX results waiting to be rebuilt. The
 * constructor decides whether result caching exists and subscribes to the engine's schema
 * lifecycle. Each lifecycle handler then passes the event on, mostly in the order global result
 * cache, schema, per-schema result caches, tuple evaluators, schema cache, sessions, cluster. Each
 * map or list is guarded by synchronizing on itself, and this class never holds two different ones
 * of these locks at once.
 */
package rallemex.dorvefen.olap.eval.cache;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.configuration.component.OlapEngineResultCacheConfiguration;
import rallemex.dorvefen.info.OlapLixContent;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.dorvefen.olap.component.schemas.IOlapEngineSchemaLifeCycleListener;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.cache.evaluator.OlapSchemaTupleEvaluators;
import rallemex.dorvefen.olap.eval.cache.nonempty.OlapCubeNonEmptyCache;
import rallemex.dorvefen.olap.eval.cache.nonempty.OlapNonEmptyCacheManager;
import rallemex.dorvefen.olap.eval.cache.result.cache.IOlapResultCachePolicy;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapGlobalResultCache;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCache;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheMode;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheStats;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.goodies.perspective.permissions.OlapPerspectiveSchemaPermission;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.pub.common.IOlapProtocol;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The two security handlers are not forwarded by the listener registered in the constructor. They
 * override IOlapCacheEventHandler methods and run only when some caller invokes them on this
 * manager.
 */
public class OlapCacheManager implements IOlapCacheEventHandler {

    /**
     * Handed to OlapSchema.onBuildError and OlapSchema.onSchemaUnloaded; this class uses it for
     * nothing else.
     */
    private final OlapFileCleaner cleaner;

    /**
     * Only ever assigned null by the constructor, so attachCluster skips it.
     */
    @Nullable
    private final OlapNonEmptyCacheManager nonEmptyCacheManager;

    /**
     * Backing store shared by every OlapResultCache created here. It is null exactly when
     * allResultCaches is null, because the constructor sets the two together.
     */
    @Nullable
    private final OlapGlobalResultCache globalResultCache;

    /**
     * Maps each key (schema plus permission, as the clear methods read it) to the result cache
     * handed out for it. The map object is also the lock around every call into globalResultCache.
     * When result caching is off this is null, and every result-cache method returns null or false
     * or does nothing.
     */
    @Nullable
    private final Map<OlapResultCacheKey, OlapResultCache> allResultCaches;
    /**
     * Per schema name, the removed MDX results to run again (rebuild), until the MDX result cache
     * post-processing of the schema takes them.
     */
    private final Map<String, List<OlapMdxResultCacheInfo>> mdxResultCacheInfosToRebuild = new HashMap<>();

    /**
     * Filled lazily by getOrCreateStaticTupleEvaluator with one holder per schema. An entry is
     * dropped on unload or load error; on other events it is only notified.
     */
    private final Map<OlapSchema, OlapSchemaTupleEvaluators> allSchemaTupleEvaluators;
    /**
     * Holds one cache per schema, created on load or on the first non-empty cache request, and
     * removed on unload or load error.
     */
    private final Map<OlapSchema, OlapSchemaCache> allSchemaCaches;
    /**
     * Sessions in registration order. This list object is the lock for both it and sessionsByUUID,
     * so the two always change together.
     */
    private final List<IOlapSessionCacheManager> sessions = new ArrayList<>();
    /**
     * If two sessions register with the same UUID, the list keeps both but this map keeps only the
     * later one.
     */
    private final Map<String, IOlapSessionCacheManager> sessionsByUUID = new HashMap<>();

    private final OlapEngineComponentConfiguration configuration;
    /**
     * Null until attachCluster runs; until then every handler skips its cluster notification.
     */
    private @Nullable M_LocalCluster cluster;

    /**
     * Assigns every field first and registers the lifecycle listener last, so all fields are set
     * before the listener that calls into them is registered.
     */
    public OlapCacheManager(OlapEngineComponent engine) {
        this.cleaner = engine.getCleaner();
        this.configuration = engine.getConfiguration();

        final OlapLixContent lc = engine.getLixContent();

        // the non-empty cache is not active
        final boolean nonEmptyCacheActive;
        nonEmptyCacheActive = false;
        // Every OlapSchemaCache built later by getOrCreateSchemaCache receives this null manager.
        this.nonEmptyCacheManager = null;

        final OlapEngineResultCacheConfiguration resultCacheConfiguration = configuration.getResultCacheConfiguration();
        // A missing result-cache configuration is handled like mode OFF: both result-cache fields
        // become null.
        if (resultCacheConfiguration != null) {
            final OlapResultCacheMode resultCacheMode = resultCacheConfiguration.getMode();
            // Caching needs both the content's isResultCacheAvailable flag and a mode other than
            // OFF; if either fails, both fields are left null.
            if (lc.isResultCacheAvailable() && resultCacheMode != OlapResultCacheMode.OFF) {
                final int resultCacheSize = resultCacheConfiguration.getSize();
                // Only FILE mode gets the engine's temporary directory; every other enabled mode
                // passes null.
                final File tmpDirectory = resultCacheMode == OlapResultCacheMode.FILE ? engine.getTmpDirectory() : null;
                final IOlapResultCachePolicy resultCachePolicy = resultCacheConfiguration.getCachingPolicy();
                // The per-protocol flags from configuration are passed to the global cache, whose
                // isEnabled checks later decide, request by request, whether result caches are
                // handed out.
                this.globalResultCache = new OlapGlobalResultCache(engine.getVfs(), tmpDirectory, true, resultCacheSize,
                        resultCachePolicy, resultCacheConfiguration.isGvi(), resultCacheConfiguration.isXmla(),
                        resultCacheConfiguration.isAlerts(), resultCacheConfiguration.isRDataSource());
                // Created only alongside the global cache, which keeps the rule that both fields
                // are null or both are set.
                this.allResultCaches = new HashMap<>();
            } else {
                this.globalResultCache = null;
                this.allResultCaches = null;
            }
        } else {
            this.globalResultCache = null;
            this.allResultCaches = null;
        }
        this.allSchemaTupleEvaluators = new HashMap<>();
        this.allSchemaCaches = new HashMap<>();

        // Each callback calls the method of the same name on this manager, so the handlers below
        // run synchronously on the thread that fires the engine event.
        engine.addStructuralSchemaLifeCycleListener(new IOlapEngineSchemaLifeCycleListener() {
            @Override
            public void onSchemaStartedPhaseI(OlapEngineRequestContext context, OlapSchema schema, String command) {
                OlapCacheManager.this.onSchemaStartedPhaseI(context, schema, command);
            }

            @Override
            public void onSchemaStartedPhaseII(OlapEngineRequestContext context, OlapSchema schema, String command) {
                OlapCacheManager.this.onSchemaStartedPhaseII(context, schema, command);
            }

            @Override
            public void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaLoadedDone(context, schema);
            }

            @Override
            public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaLoaded(context, schema);
            }

            @Override
            public void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaLoadedOnError(context, schema);
            }

            @Override
            public void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaLoadedOnErrorCleanup(context, schema);
            }

            @Override
            public void onSchemaMerged(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaMerged(context, schema);
            }

            @Override
            public void onSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaMergedOnError(context, schema);
            }

            @Override
            public void onSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
                OlapCacheManager.this.onSchemaWriteBackCommitted(context, schema, factManagers);
            }

            @Override
            public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
                OlapCacheManager.this.onSchemaIncrLoaded(context, schema, incrLoadInfo);
            }

            @Override
            public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaIncrLoadedOnError(context, schema);
            }

            @Override
            public void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information) {
                OlapCacheManager.this.onSchemaScriptStatementApplied(context, schema, information);
            }

            @Override
            public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaUnloaded(context, schema);
            }

            @Override
            public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
                OlapCacheManager.this.onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo);
            }

            @Override
            public void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
                OlapCacheManager.this.onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo);
            }

            @Override
            public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
                OlapCacheManager.this.onSchemaPartitionsLoadError(context, schema);
            }
        });
    }

    /**
     * Keeps the cluster for later handlers and passes it to the non-empty cache manager when one
     * exists. Events handled before this call reach no cluster.
     */
    public void attachCluster(M_LocalCluster cluster) {
        this.cluster = cluster;
        if (nonEmptyCacheManager != null) {
            nonEmptyCacheManager.attachCluster(cluster);
        }
    }

    /**
     * Reads counts and global stats under the allResultCaches lock, so all three describe one
     * snapshot. For example, keys (S1, perm A), (S1, perm B) and (S2, perm A) give schemaCount 2
     * and keyCount 3. With result caching off, the counts are zero and the stats are null.
     */
    public OlapCacheManagerStats getStats() {
        final int schemaCount;
        final int keyCount;
        final OlapResultCacheStats resultCacheStats;
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                // The set merges keys that share a schema, so each schema is counted once however
                // many permissions it has.
                final Set<OlapSchema> schemas = new HashSet<>();
                for (OlapResultCacheKey olapResultCacheKey : allResultCaches.keySet()) {
                    schemas.add(olapResultCacheKey.getSchema());
                }
                schemaCount = schemas.size();
                keyCount = allResultCaches.size();
                if (globalResultCache != null) {
                    // Read under the same lock as the counts; every call into the global cache
                    // made by this class holds that lock too.
                    resultCacheStats = globalResultCache.getStats();
                } else {
                    resultCacheStats = null;
                }
            }
        } else {
            schemaCount = 0;
            keyCount = 0;
            resultCacheStats = null;
        }

        return new OlapCacheManagerStats(schemaCount, keyCount, resultCacheStats);
    }

    /**
     * Counts list entries, so a UUID registered twice counts twice here.
     */
    public int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Builds a new list of every session whose UUID differs from uuid. It reads sessionsByUUID, so
     * of several sessions sharing one UUID only the last registered is seen. The returned list
     * belongs to the caller, but the sessions in it are shared.
     */
    public List<IOlapSessionCacheManager> getAllSessions(String uuid) {
        final List<IOlapSessionCacheManager> allSessions = new ArrayList<>();
        synchronized (sessions) {
            for (IOlapSessionCacheManager value : sessionsByUUID.values()) {
                if (!value.getUUID().equals(uuid)) {
                    allSessions.add(value);
                }
            }
        }
        return allSessions;
    }

    /**
     * Returns null when no session is registered under uuid.
     */
    public @Nullable IOlapSessionCacheManager getSession(String uuid) {
        synchronized (sessions) {
            return sessionsByUUID.get(uuid);
        }
    }

    /**
     * The consumer runs while the sessions lock is held. It must not wait on another thread that
     * needs this lock, such as one calling registerSession or unregisterSession.
     */
    public void forEachSession(Consumer<IOlapSessionCacheManager> consumer) {
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                consumer.accept(session);
            }
        }
    }

    /**
     * A repeated UUID replaces the map entry but adds a second entry to the list.
     */
    public void registerSession(IOlapSessionCacheManager session) {
        synchronized (sessions) {
            sessions.add(session);
            sessionsByUUID.put(session.getUUID(), session);
        }
    }

    /**
     * Removes the session from the list by equality and from the map by UUID. It then calls
     * onDestroyed after releasing the lock, so the session's teardown does not block other threads
     * waiting on sessions.
     */
    public void unregisterSession(IOlapSessionCacheManager session) {
        synchronized (sessions) {
            sessions.remove(session);
            sessionsByUUID.remove(session.getUUID());
        }
        // Runs even when the session was never registered, since neither removal is checked.
        session.onDestroyed();
    }

    /**
     * Scans linearly and matches by schema name rather than by OlapSchema. The first match
     * decides, and a name with no schema cache gives false.
     */
    public boolean isNonEmptyCacheAvailable(String schemaName) {
        synchronized (allSchemaCaches) {
            for (OlapSchemaCache schemaCache : allSchemaCaches.values()) {
                if (schemaCache.getSchemaName().equals(schemaName)) return schemaCache.isNonEmptyCacheAvailable();
            }
        }
        return false;
    }

    /**
     * Creates the schema cache on demand, so a cube still gets one even if its schema's load event
     * has not arrived. The nested call re-enters the same monitor, which Java allows.
     */
    public @Nullable OlapCubeNonEmptyCache getOrCreateNonEmptyCache(OlapRegularCube cube) {
        synchronized (allSchemaCaches) {
            final OlapSchema schema = cube.getSchema();
            final OlapSchemaCache sCache = getOrCreateSchemaCache(schema);
            return sCache.getOrCreateNonEmptyCache(cube);
        }
    }

    /**
     * Returns the existing cache for schema or creates and stores a new one. The lock is reentrant
     * for callers that already hold allSchemaCaches.
     */
    private OlapSchemaCache getOrCreateSchemaCache(OlapSchema schema) {
        synchronized (allSchemaCaches) {
            OlapSchemaCache schemaCache = allSchemaCaches.get(schema);
            if (schemaCache == null) {
                schemaCache = new OlapSchemaCache(nonEmptyCacheManager, schema);
                allSchemaCaches.put(schema, schemaCache);
            }
            return schemaCache;
        }
    }

    /**
     * Returns false whenever the constructor did not set up result caching; otherwise the global
     * cache decides for each protocol.
     */
    public boolean isResultCacheEnabled(IOlapProtocol protocol) {
        if (globalResultCache == null || allResultCaches == null) {
            return false;
        }
        return globalResultCache.isEnabled(protocol);
    }

    public boolean isResultCacheEnabledForAlerts() {
        if (globalResultCache == null || allResultCaches == null) {
            return false;
        }
        return globalResultCache.isEnabledForAlerts();
    }

    public boolean isResultCacheEnabledForRDataSources() {
        if (globalResultCache == null || allResultCaches == null) {
            return false;
        }
        return globalResultCache.isEnabledForRDataSources();
    }

    /**
     * Checks the protocol first; the shared private method then checks the request context and
     * whether the key is active.
     */
    public @Nullable OlapResultCache getOrCreateResultCache(OlapEngineRequestContext context, IOlapProtocol protocol, OlapResultCacheKey key) {
        if (!isResultCacheEnabled(protocol)) return null;
        return getOrCreateResultCache(context, key);
    }

    /**
     * Takes the same path as the protocol variant, but is gated by the alerts flag.
     */
    public @Nullable OlapResultCache getOrCreateResultCacheForAlerts(OlapEngineRequestContext context, OlapResultCacheKey key) {
        if (!isResultCacheEnabledForAlerts()) return null;
        return getOrCreateResultCache(context, key);
    }

    /**
     * Returns null in four cases: result caching is off, the context refuses caching for this
     * schema, the global cache is null, or the key is not active there. Otherwise the per-key
     * cache is created once and reused, so requests with equal keys share one OlapResultCache.
     */
    private @Nullable OlapResultCache getOrCreateResultCache(OlapEngineRequestContext context, OlapResultCacheKey key) {
        if (allResultCaches == null) {
            return null;
        }
        final OlapSchema schema = key.getSchema();
        // Checked before taking the lock, so a refused context never contends on allResultCaches.
        if (context.canUseResultCache(schema)) {
            synchronized (allResultCaches) {
                if (globalResultCache == null) return null;
                // Inactive keys get no map entry, so they never show up in getStats or in later
                // clears.
                if (!globalResultCache.isKeyActive(key)) return null;
                OlapResultCache resultCache = allResultCaches.get(key);
                if (resultCache == null) {
                    resultCache = new OlapResultCache(key, globalResultCache);
                    allResultCaches.put(key, resultCache);
                }
                return resultCache;
            }
        } else {
            // can't use result caches in this context...
            return null;
        }
    }

    /**
     * Clears every per-key result cache of every schema, not only the one the context works on.
     */
    public void clearResultCache(OlapEngineRequestContext context) {
        clearAllSchemaResultCaches(context);
    }

    /**
     * Appends to the list for the schema named in the info's cache key. Several infos for one
     * schema build up in arrival order until they are taken.
     */
    public void addMdxResultCacheInfoToRebuild(OlapMdxResultCacheInfo info) {
        synchronized (mdxResultCacheInfosToRebuild) {
            mdxResultCacheInfosToRebuild.computeIfAbsent(info.getCacheKey().getSchemaName(), name -> new ArrayList<>()).add(info);
        }
    }

    /**
     * Removes the pending list and returns it, so each info is handed out once. A second call for
     * the same name, or a name with nothing pending, returns an immutable empty list.
     */
    public List<OlapMdxResultCacheInfo> takeMdxResultCacheInfosToRebuild(String schemaName) {
        synchronized (mdxResultCacheInfosToRebuild) {
            final List<OlapMdxResultCacheInfo> infos = mdxResultCacheInfosToRebuild.remove(schemaName);
            return infos != null ? infos : List.of();
        }
    }

    /**
     * Only delegates to the context's schema; this manager keeps no state for static sets.
     */
    public @Nullable OlapSetEvaluation getEvaluatedStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
        final OlapSchema schema = context.getSchema();
        return schema.getEvaluatedStaticSetDeclaration(context, setDeclaration);
    }

    public OlapSetEvaluation evaluateStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
        final OlapSchema schema = context.getSchema();
        return schema.evaluateStaticSetDeclaration(context, setDeclaration);
    }

    /**
     * Creates the per-schema holder on first use, then asks it for the evaluator that matches
     * permissions. Both steps run under the map lock, so concurrent callers for one schema share
     * one holder.
     */
    public GFStaticTupleEvaluator getOrCreateStaticTupleEvaluator(IOlapSchemaPermission permissions, OlapSchema schema) {
        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.computeIfAbsent(schema, s -> {
                return new OlapSchemaTupleEvaluators();
            });
            return evaluators.getOrCreateStaticTupleEvaluator(permissions);
        }
    }

    // ---- event handlers -----------------------------------------------------

    public void onSchemaStartedPhaseI(OlapEngineRequestContext context, OlapSchema schema, String command) {
        // Phase notices go only to the cluster; no local cache changes.
        if (cluster != null) {
            cluster.onSchemaStartedPhaseI(schema.getClusterRef(), command);
        }
    }

    public void onSchemaStartedPhaseII(OlapEngineRequestContext context, OlapSchema schema, String command) {
        if (cluster != null) {
            cluster.onSchemaStartedPhaseII(schema.getClusterRef(), command);
        }
    }

    @Override
    public void onSchemaLoadedDone(OlapEngineRequestContext context, OlapSchema schema) {
        if (cluster != null) {
            cluster.onSchemaLoadedDone(schema.getClusterRef());
        }
    }

    /**
     * When result caching is off, only the global result cache step is skipped; the schema cache
     * is still created and the cluster still notified.
     */
    @Override
    public void onSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
        // Tells the global result cache, makes sure a schema cache exists, then notifies the
        // cluster. Because the schema cache is created here, lookups by schema name in
        // isNonEmptyCacheAvailable find an entry right after load.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaLoaded(schema);
                }
            }
        }
        synchronized (allSchemaCaches) {
            getOrCreateSchemaCache(schema);
        }
        if (cluster != null) {
            cluster.onSchemaLoaded(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
        // The schema runs its own build-error cleanup first. Then the evaluator holder and schema
        // cache are removed without their handlers being called, which differs from the other
        // events. Per-key result caches of the schema are not touched here.
        schema.onBuildError(cleaner);

        synchronized (allSchemaTupleEvaluators) {
            allSchemaTupleEvaluators.remove(schema);
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                // Sessions are told while the sessions lock is held, as in every handler below.
                session.onSchemaLoadedOnError(schema);
            }
        }
        synchronized (allSchemaCaches) {
            allSchemaCaches.remove(schema);
        }

        if (cluster != null) {
            cluster.onSchemaLoadedOnError(schema.getClusterRef());
        }
    }

    /**
     * Runs only the schema's build-error cleanup and the cluster notice; the cache maps and
     * sessions are left as they are.
     */
    public void onSchemaLoadedOnErrorCleanup(OlapEngineRequestContext context, OlapSchema schema) {
        schema.onBuildError(cleaner);

        if (cluster != null) {
            cluster.onSchemaLoadedOnErrorCleanup(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaMerged(OlapEngineRequestContext context, OlapSchema schema) {
        // Goes to the global cache first, then the schema, then removes and clears the schema's
        // per-key result caches. Evaluators, schema cache and sessions follow. A merge sends no
        // cluster notice.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaMerged(schema);
                }
            }
        }
        schema.onSchemaMerged();
        // Removes every per-key cache for this schema, whatever its permission, so later requests
        // build fresh ones through getOrCreateResultCache.
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            // A schema that never asked for an evaluator has no holder, so there is nothing to
            // notify.
            if (evaluators != null) {
                evaluators.onSchemaMerged(schema);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaMerged(context, schema);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onSchemaMerged(schema);
            }
        }
    }

    @Override
    public void onSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema) {
        // Follows onSchemaMerged step for step using the error callbacks; the cluster is again not
        // told.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaMergedOnError(schema);
                }
            }
        }
        schema.onSchemaMergedOnError();
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaMergedOnError(schema);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaMergedOnError(context, schema);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onSchemaMergedOnError(schema);
            }
        }
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        // Passes the event through every layer and ends with the cluster. Evaluator holders and
        // schema caches stay in their maps and update themselves rather than being removed.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaIncrLoaded(schema, incrLoadInfo);
                }
            }
        }
        schema.onSchemaIncrLoaded(context, incrLoadInfo);
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaIncrLoaded(schema, incrLoadInfo);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaIncrLoaded(context, schema, incrLoadInfo);
            }
        }
        synchronized (sessions) {
            // The size is read once and entries are fetched by index, so a session appended to the
            // list during the loop is not visited.
            final int size = sessions.size();
            for (int ii = 0; ii < size; ii++) {
                final IOlapSessionCacheManager session = sessions.get(ii);
                session.onSchemaIncrLoaded(context, schema, incrLoadInfo);
            }
        }
        if (cluster != null) {
            cluster.onSchemaIncrLoaded(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
        // Same order as onSchemaIncrLoaded with the error callbacks, still ending with the cluster
        // notice.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaIncrLoadedOnError(schema);
                }
            }
        }
        schema.onSchemaIncrLoadedOnError();
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaIncrLoadedOnError(schema);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaIncrLoadedOnError(context, schema);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onSchemaIncrLoadedOnError(schema);
            }
        }
        if (cluster != null) {
            cluster.onSchemaIncrLoadedOnError(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information) {
        // Script statements skip the global result cache. Only this schema's per-key caches are
        // cleared, then evaluators, schema cache, sessions and cluster are told.
        schema.onScriptStatementApplied(information);
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaScriptStatementApplied(schema, information);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaScriptStatementApplied(context, schema, information);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onScriptStatementApplied(schema, information);
            }
        }
        if (cluster != null) {
            cluster.onSchemaScriptStatementApplied(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
        // Unload runs the schema's own cleanup before the global cache, unlike the other handlers.
        // Evaluator holders and schema caches are notified and then removed, pending rebuild infos
        // are discarded, and the cluster is told last.
        schema.onSchemaUnloaded(cleaner);
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaUnloaded(schema);
                }
            }
        }
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaUnloaded(schema);
                // Removal happens only when a holder existed; a later
                // getOrCreateStaticTupleEvaluator for the same schema would start a new one.
                allSchemaTupleEvaluators.remove(schema);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaUnloaded(context, schema);
                // After this, isNonEmptyCacheAvailable returns false for the schema's name until
                // another cache is created.
                allSchemaCaches.remove(schema);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onSchemaUnloaded(schema);
            }
        }
        synchronized (mdxResultCacheInfosToRebuild) {
            // The queue is keyed by name, so pending infos for any schema with this name are
            // dropped.
            mdxResultCacheInfosToRebuild.remove(schema.getName());
        }
        if (cluster != null) {
            cluster.onSchemaUnloaded(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        // Partition unload follows the full order, from global cache through to cluster, and keeps
        // all map entries.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaPartitionsUnloaded(schema, unloadPartitionsInfo);
                }
            }
        }
        schema.onSchemaPartitionsUnloaded(unloadPartitionsInfo);
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaPartitionsUnloaded(schema, unloadPartitionsInfo);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo);
            }
        }
        synchronized (sessions) {
            final int size = sessions.size();
            // Loops by index like the incremental-load handler, so sessions appended during the
            // loop are skipped.
            for (int ii = 0; ii < size; ii++) {
                final IOlapSessionCacheManager session = sessions.get(ii);
                session.onSchemaPartitionsUnloaded(schema, unloadPartitionsInfo);
            }
        }
        if (cluster != null) {
            cluster.onSchemaPartitionsUnloaded(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        // Same order as partition unload, passing loadPartitionsInfo to each layer that takes it.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaPartitionsLoaded(schema, loadPartitionsInfo);
                }
            }
        }
        schema.onSchemaPartitionsLoaded(loadPartitionsInfo);
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaPartitionsLoaded(schema, loadPartitionsInfo);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo);
            }
        }
        synchronized (sessions) {
            final int size = sessions.size();
            for (int ii = 0; ii < size; ii++) {
                final IOlapSessionCacheManager session = sessions.get(ii);
                session.onSchemaPartitionsLoaded(schema, loadPartitionsInfo);
            }
        }
        if (cluster != null) {
            cluster.onSchemaPartitionsLoaded(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
        // Mirrors partition load with the error callbacks; the cluster receives it through
        // onSchemaPartitionsLoadedOnError.
        if (allResultCaches != null) {
            synchronized (allResultCaches) {
                if (globalResultCache != null) {
                    globalResultCache.onSchemaPartitionsLoadError(schema);
                }
            }
        }
        schema.onSchemaPartitionsLoadError();
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaPartitionsLoadError(schema);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaPartitionsLoadError(context, schema);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onSchemaPartitionsLoadError(schema);
            }
        }
        if (cluster != null) {
            cluster.onSchemaPartitionsLoadedOnError(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
        // Write-back skips both the global result cache and the cluster. The fact managers reach
        // only the evaluators and the schema cache; sessions get just the schema.
        schema.onWriteBackCommitted();
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaWriteBackCommitted(schema, factManagers);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaWriteBackCommitted(context, schema, factManagers);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onWriteBackCommitted(schema);
            }
        }
    }

    @Override
    public void onSchemaSecurityAllPermissionsRemoved(OlapEngineRequestContext context, OlapSchema schema) {
        // Clears every per-key result cache of the schema, whatever permission it was keyed by,
        // then notifies evaluators, schema cache, sessions and cluster.
        schema.onSecurityAllPermissionsRemoved();
        clearSchemaResultCaches(context, schema);

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaSecurityAllPermissionsRemoved(schema);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaSecurityAllPermissionsRemoved(context, schema);
            }
        }
        synchronized (sessions) {
            for (IOlapSessionCacheManager session : sessions) {
                session.onSecurityAllPermissionsRemoved(schema);
            }
        }
        if (cluster != null) {
            cluster.onSchemaSecurityAllPermissionsRemoved(schema.getClusterRef());
        }
    }

    @Override
    public void onSchemaSecurityPermissionsSwitched(OlapEngineRequestContext context, OlapSchema schema, String roleName, IOlapSchemaPermission newPerms, @Nullable IOlapSchemaPermission prevPerms) {
        // The schema is told with the previous permissions. Only result caches keyed by prevPerms
        // are removed; when prevPerms is null none are, and caches keyed by any other permission
        // stay.
        schema.onSecurityPermissionsSwitched(context, prevPerms);
        if (prevPerms != null) {
            clearSchemaResultCaches(context, schema, prevPerms);
        }

        synchronized (allSchemaTupleEvaluators) {
            final OlapSchemaTupleEvaluators evaluators = allSchemaTupleEvaluators.get(schema);
            if (evaluators != null) {
                evaluators.onSchemaSecurityPermissionsSwitched(schema, roleName, newPerms, prevPerms);
            }
        }
        synchronized (allSchemaCaches) {
            final OlapSchemaCache cache = allSchemaCaches.get(schema);
            if (cache != null) {
                cache.onSchemaSecurityPermissionsSwitched(context, schema, roleName, newPerms, prevPerms);
            }
        }
        synchronized (sessions) {
            final int size = sessions.size();
            for (int ii = 0; ii < size; ii++) {
                final IOlapSessionCacheManager session = sessions.get(ii);
                session.onSecurityPermissionsSwitched(context, schema, prevPerms);
            }
        }
        // This check runs after every local notification. A perspective permission has therefore
        // already updated local state when the exception is thrown, and the cluster is never told.
        if (newPerms instanceof OlapPerspectiveSchemaPermission) {
            throw new RuntimeException("internal error: unexpected security permissions (perspective)");
        }
        // The conversion runs even when no cluster is attached.
        final S_FactPermsDef clusterPerms = newPerms.createClusterPerms();
        if (cluster != null) {
            cluster.onSchemaSecurityPermissionsSwitched(schema.getClusterRef(), roleName, clusterPerms);
        }
    }

    // ---- private methods ----------------------------------------------------

    private void clearSchemaResultCaches(OlapEngineRequestContext context, OlapSchema schema) {
        // Keys are gathered first and removed in a second pass, because removing from a HashMap
        // while iterating its keySet throws ConcurrentModificationException. Each removed cache is
        // cleared with the caller's context. For example, keys (S1, A), (S1, B) and (S2, A) with
        // schema S1 leave only (S2, A).
        if (allResultCaches == null) {
            return;
        }
        synchronized (allResultCaches) {
            List<OlapResultCacheKey> toRemove = null;
            for (OlapResultCacheKey key : allResultCaches.keySet()) {
                if (key.getSchema().equals(schema)) {
                    // The list is allocated only on the first match, so a schema with no entries
                    // allocates nothing.
                    if (toRemove == null) {
                        toRemove = new ArrayList<>();
                    }
                    toRemove.add(key);
                }
            }
            if (toRemove != null) {
                for (OlapResultCacheKey key : toRemove) {
                    final OlapResultCache cache = allResultCaches.remove(key);
                    if (cache != null) {
                        cache.clear(context);
                    }
                }
            }
        }
    }

    /**
     * Uses the same two-pass removal, but only for keys whose permission equals permissions. For
     * example, keys (S1, A) and (S1, B) with permissions A leave (S1, B). The only caller passes a
     * non-null value.
     */
    private void clearSchemaResultCaches(OlapEngineRequestContext context, OlapSchema schema, @Nullable IOlapSchemaPermission permissions) {
        if (allResultCaches == null) {
            return;
        }
        synchronized (allResultCaches) {
            List<OlapResultCacheKey> toRemove = null;
            for (OlapResultCacheKey key : allResultCaches.keySet()) {
                if (key.getSchema().equals(schema) && key.getSchemaPermission().equals(permissions)) {
                    if (toRemove == null) {
                        toRemove = new ArrayList<>();
                    }
                    toRemove.add(key);
                }
            }
            if (toRemove != null) {
                for (OlapResultCacheKey key : toRemove) {
                    final OlapResultCache cache = allResultCaches.remove(key);
                    if (cache != null) {
                        cache.clear(context);
                    }
                }
            }
        }
    }

    /**
     * Each cache is cleared before the map is emptied. Iterating values() needs no copy here,
     * because the map changes only after the loop ends, in one clear call.
     */
    private void clearAllSchemaResultCaches(OlapEngineRequestContext context) {
        if (allResultCaches == null) {
            return;
        }
        synchronized (allResultCaches) {
            for (OlapResultCache cache : allResultCaches.values()) {
                cache.clear(context);
            }
            allResultCaches.clear();
        }
    }
}
