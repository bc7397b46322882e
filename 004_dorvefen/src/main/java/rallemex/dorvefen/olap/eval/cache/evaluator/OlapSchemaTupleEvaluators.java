/*
 * Holds one static tuple evaluator per permission set and relays schema change events to them.
 * getOrCreateStaticTupleEvaluator builds an evaluator lazily the first time a permission set asks
 * for one. Every handler then calls onSchemaUpdated on each evaluator present at that moment.
 * Unloading the schema or removing all permissions also empties the map, and a permission switch
 * drops only the evaluator of the previous permissions.
 */
package rallemex.dorvefen.olap.eval.cache.evaluator;

import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFStaticTupleEvaluator;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class OlapSchemaTupleEvaluators {
    /**
     * Keyed by the permission object's equals and hashCode, so permission objects that compare
     * equal share one evaluator; the concurrent map lets requests and schema events use it at the
     * same time.
     */
    private final Map<IOlapSchemaPermission,GFStaticTupleEvaluator> evaluators = new ConcurrentHashMap<>();

    public GFStaticTupleEvaluator getOrCreateStaticTupleEvaluator(IOlapSchemaPermission permissions) {
        // computeIfAbsent runs the factory at most once per absent key, so two threads asking with
        // equal permissions get the same evaluator.
        GFStaticTupleEvaluator evaluator =  evaluators.computeIfAbsent(permissions,p->new GFStaticTupleEvaluator());
        return evaluator;
    }

    public void onSchemaMerged(OlapSchema schema) {
        onSchemaUpdated();
    }

    public void onSchemaMergedOnError(OlapSchema schema) {
        onSchemaUpdated();
    }

    public void onSchemaIncrLoaded(OlapSchema schema,OlapSchemaIncrLoadInfo incrLoadInfo) {
        onSchemaUpdated();
    }

    public void onSchemaIncrLoadedOnError(OlapSchema schema) {
        onSchemaUpdated();
    }

    public void onSchemaScriptStatementApplied(OlapSchema schema,OlapScriptInformation information) {
        onSchemaUpdated();
    }

    public void onSchemaUnloaded(OlapSchema schema) {
        onSchemaUpdated();
        // Evaluators are notified before being dropped, so an instance already handed to a caller
        // still sees the update; later getOrCreate calls build fresh ones.
        evaluators.clear();
    }

    public void onSchemaPartitionsUnloaded(OlapSchema schema,OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        onSchemaUpdated();
    }

    public void onSchemaPartitionsLoaded(OlapSchema schema,OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        onSchemaUpdated();
    }

    public void onSchemaPartitionsLoadError(OlapSchema schema) {
        onSchemaUpdated();
    }

    public void onSchemaWriteBackCommitted(OlapSchema schema,Set<IOlapFactManagerForWriteBack> factManagers) {
        onSchemaUpdated();
    }

    public void onSchemaSecurityAllPermissionsRemoved(OlapSchema schema) {
        onSchemaUpdated();
        evaluators.clear();
    }

    public void onSchemaSecurityPermissionsSwitched(OlapSchema schema,String roleName,IOlapSchemaPermission newPerms,@Nullable IOlapSchemaPermission prevPerms) {
        onSchemaUpdated();
        // prevPerms is null when the role had no earlier permissions; no evaluator is built here
        // for newPerms, it is created on its next getOrCreate call.
        if (prevPerms != null)
            evaluators.remove(prevPerms);
    }

    private void onSchemaUpdated() {
        // Iteration over ConcurrentHashMap values is weakly consistent: an evaluator added during
        // the loop may or may not be notified.
        for (GFStaticTupleEvaluator evaluator : evaluators.values())
            evaluator.onSchemaUpdated();
    }
}
