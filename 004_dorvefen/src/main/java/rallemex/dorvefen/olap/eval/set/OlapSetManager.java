/*
 * Caches the evaluated static named sets of one schema, separately for each permission object and
 * keyed by the lowercased set name. Subclasses supply kind(), which tags the log lines.
 * evaluateStaticSetDeclaration evaluates a declaration and stores a successful result.
 * getEvaluatedStaticSetDeclaration and getSetInfo only read what is stored. Schema merges,
 * partition loads and unloads, incremental loads, script statements and removal of all permissions
 * clear the whole cache. A permission switch drops only the previous permissions' sets, and
 * deleteSetDeclaration drops one set name under every permission.
 */
package rallemex.dorvefen.olap.eval.set;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.sets.OlapSetEvaluation;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public abstract class OlapSetManager {

    private final OlapSchema schema;
    /**
     * The outer key is the permission object, using its equals and hashCode. The inner key is the
     * set name lowercased with the default locale. Both levels are concurrent maps, so readers and
     * writers need no extra lock.
     */
    private final Map<IOlapSchemaPermission, Map<String, OlapSetEvaluation>> staticSets = new ConcurrentHashMap<>();

    public OlapSetManager(OlapSchema schema) {
        this.schema = schema;
    }

    protected abstract String kind();

    /**
     * For example, kind "x" on schema "S" logs "[set-x] [schema : S] onSchemaMerged()".
     */
    protected void info(Logger builder, String info) {
        builder.info("[set-" + kind() + "] [schema : " + schema.getName() + "] " + info);
    }

    protected void info(String info) {
        info(OlapLoggers.BUILDER, info);
    }

    public void onSchemaMerged() {
        info("onSchemaMerged()");
        // Results are dropped rather than updated: the next evaluateStaticSetDeclaration
        // recomputes them against the new schema state.
        staticSets.clear();
    }

    public void onSchemaMergedOnError() {
        info("onSchemaMergedOnError()");
        staticSets.clear();
    }

    public void onSchemaPartitionsUnloaded(OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        info("onSchemaPartitionsUnloaded()");
        staticSets.clear();
    }

    public void onSchemaPartitionsLoaded(OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        info("onSchemaPartitionsLoaded()");
        staticSets.clear();
    }

    public void onSchemaPartitionsLoadError() {
        info("onSchemaPartitionsLoadError()");
        staticSets.clear();
    }

    public void onSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchemaIncrLoadInfo incrLoadInfo) {
        info(context.getLoggers().builder(), "onSchemaIncrLoaded()");
        staticSets.clear();
    }

    public void onSchemaIncrLoadedOnError() {
        info("onSchemaIncrLoadedOnError()");
        staticSets.clear();
    }

    public void onScriptStatementApplied(OlapScriptInformation information) {
        info("onScriptStatementApplied()");
        staticSets.clear();
    }

    protected void deleteSetDeclaration(OlapSetDeclaration setDeclaration) {
        info( "deleteSetDeclaration( " + setDeclaration.getSetName() + " )");
        for (Map<String, OlapSetEvaluation> sets : staticSets.values()) {
            // The key must be lowercased exactly as in evaluateStaticSetDeclaration, or the cached
            // entry would not be found.
            sets.remove(setDeclaration.getSetName().toLowerCase());
        }
    }

    public void onSecurityAllPermissionsRemoved() {
        info("onSecurityAllPermissionsRemoved()");
        staticSets.clear();
    }

    public void onSecurityPermissionsSwitched(OlapEngineRequestContext context, @Nullable IOlapSchemaPermission prevPerms) {
        info(context.getLoggers().builder(), "onSecurityPermissionsSwitched(" + (prevPerms != null ? "<...>" : "<null>") + ")");
        // A null previous permission has nothing cached to drop.
        if (prevPerms == null) {
            return;
        }
        staticSets.remove(prevPerms);
    }

    @Nullable
    public OlapSetEvaluation getEvaluatedStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
        // This is a reference comparison: a context bound to another schema instance counts as an
        // internal error.
        if (schema != context.getSchema()) {
            throw new CdProgrammingException("internal error: schema mismatch!");
        }
        // This is a lookup only. It returns null when this permission has no map yet or the set
        // was never successfully evaluated, and it never evaluates.
        Map<String, OlapSetEvaluation> lazySets = staticSets.get(context.getSchemaPermissions());
        if (lazySets != null) {
            String setNameLC = setDeclaration.getSetName().toLowerCase();
            return lazySets.get(setNameLC);
        }
        return null;
    }

    public OlapSetEvaluation evaluateStaticSetDeclaration(OlapEvaluationContext context, OlapSetDeclaration setDeclaration) {
        if (schema != context.getSchema()) {
            throw new CdProgrammingException("internal error: schema mismatch!");
        }
        // computeIfAbsent creates the per-permission map atomically, so concurrent first
        // evaluations share one map.
        Map<String, OlapSetEvaluation> lazySets = staticSets.computeIfAbsent(context.getSchemaPermissions(), perms -> new ConcurrentHashMap<>());
        String setNameLC = setDeclaration.getSetName().toLowerCase();
        try {
            // Evaluation runs on every call, and a success replaces any entry already cached under
            // that name.
            OlapTupleSet<? extends OlapTuple> set = setDeclaration.evaluate(context);
            OlapSetEvaluation eval = new OlapSetEvaluation(setDeclaration, set, null);
            lazySets.put(setNameLC, eval);
            return eval;
        } catch (RuntimeException ex) {
            OlapLoggers.MDX_EVALUATION.error("set [" + setDeclaration.getQualifiedSetName() + "] evaluation error", ex);
            return new OlapSetEvaluation(setDeclaration, null, ex);
        }
    }

    @Nullable
    public OlapSetInfo getSetInfo(IOlapSchemaPermission perms, OlapSetDeclaration set) {
        // Unlike the other getters, this one takes the permissions explicitly rather than from an
        // evaluation context. It returns null when either cache level has no entry.
        Map<String, OlapSetEvaluation> sets = this.staticSets.get(perms);
        if (sets == null) {
            return null;
        }
        String setName = set.getSetName().toLowerCase();
        OlapSetEvaluation lazy = sets.get(setName);
        if (lazy == null) {
            return null;
        }
        return lazy.getInfo();
    }

}
