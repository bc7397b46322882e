/*
 * Defines the abstract base for a role's permissions. It keeps the role name, a random
 * per-instance id, and the on-the-fly state with its idle timer. Subclasses supply the definition,
 * UX labels, full-control flag, application and schema permissions, and the schema lifecycle
 * hooks. setAsOnTheFly marks an instance, starts its idle clock and hands the template's schema
 * permissions to this instance's own; resetOnTheFlyLastUsed and isOnTheFlyIdlePeriodExpired then
 * track and test idleness. Two static factories build the elevated roles, and the dashboards and
 * docs accessors give overridable defaults.
 */
package rallemex.dorvefen.authorization.permissions.role;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public abstract class OlapRolePermissions {

    private final String roleName;

    /**
     * Tells this permissions object from those created before or after it for the same role.
     */
    private final String uuid = UUID.randomUUID().toString();

    /**
     * These fields are volatile, so a write from one thread is visible to others without locking.
     * A value of -1 in onTheFlyLastUsedMS means the idle clock has never been started.
     */
    private volatile boolean onTheFly;
    private volatile long onTheFlyLastUsedMS = -1L;
    private volatile OlapRolePermissions onTheFlyTemplate;

    public OlapRolePermissions(String name) {
        this.roleName = name;
    }

    /**
     * When called, sets this permissions object to be On The Fly,
     * using the schemas permissions of the provided template.
     */
    public void setAsOnTheFly(OlapRolePermissions template) {
        // The flag and timestamp are set before the template is read. The template must be
        // non-null, because it is dereferenced just below.
        onTheFly = true;
        onTheFlyLastUsedMS = System.currentTimeMillis();
        this.onTheFlyTemplate = template;

        IOlapSchemasPermission schemasPerms = getSchemasPermissions();
        IOlapSchemasPermission templateSchemasPerms = this.onTheFlyTemplate.getSchemasPermissions();

        // Links the schema permissions: this role's schemas object receives the template's, so
        // getSchemasPermissions must return a non-null object on both roles.
        schemasPerms.setAsOnTheFly(templateSchemasPerms);
    }

    public boolean isOnTheFly() {
        return onTheFly;
    }

    /**
     * Returns the epoch-millisecond time of the last setAsOnTheFly or resetOnTheFlyLastUsed call,
     * or -1 if neither has run.
     */
    public long getOnTheFlyUsed() {
        return onTheFlyLastUsedMS;
    }

    public void resetOnTheFlyLastUsed() {
        onTheFlyLastUsedMS = System.currentTimeMillis();
    }

    /**
     * Reports false while the clock has never been started. Otherwise it compares the current time
     * with the last use plus the idle period. For example, idlePeriodMin 30 gives 30 * 60 * 1000 =
     * 1,800,000 ms, so a last use at 10,000,000 ms counts as expired from 11,800,000 ms on.
     */
    public boolean isOnTheFlyIdlePeriodExpired(int idlePeriodMin) {
        if (onTheFlyLastUsedMS == -1L) {
            // never used before
            return false;
        }
        long nowMS = new Date().getTime();
        long expiryMS = idlePeriodMin * 60 * 1000L;
        return nowMS >= (onTheFlyLastUsedMS + expiryMS);
    }

    /**
     * Builds a new instance on every call, named "builder-elevated", so two such objects carry
     * different UUIDs.
     */
    public static OlapRolePermissions createElevatedPermissionsForBuilder() {
        return new OlapRoleBuilderFullControlPermissions("builder-elevated");
    }

    /**
     * Also new on each call; it uses the general full-control class with a definition built from
     * the name.
     */
    public static OlapRolePermissions createElevatedPermissionsForApplyPermissions() {
        return new OlapRoleFullControlPermissions("apply-permissions-elevated");
    }

    public String getRoleName() {
        return roleName;
    }

    public String getUUID() {
        return uuid;
    }

    public abstract OlapRoleDefinition getDefinition();

    public abstract String getSchemaPermsDefinitionForUX();

    public abstract String getDashboardsPermsDefinitionForUX();

    public abstract String getDocsPermsDefinitionForUX();

    public abstract void onSchemaLoaded(OlapEngineRequestContext requestContext,
                               OlapSchema schema);

    public abstract void onSchemaMerged(OlapEngineRequestContext requestContext,
                               OlapSchema schema);

    public abstract void onSchemaMergedOnError(OlapEngineRequestContext requestContext,
                               OlapSchema schema);

    public abstract void onSchemaWriteBackCommitted(OlapEngineRequestContext requestContext,
                                                    OlapSchema schema,
                                                    Set<IOlapFactManagerForWriteBack> factManagers);

    public abstract void onSchemaIncrLoaded(OlapEngineRequestContext requestContext,
                                   OlapSchema schema,
                                   OlapSchemaIncrLoadInfo incrLoadInfo);

    public abstract void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext,
                                   OlapSchema schema);

    public abstract void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext,
                                                        OlapSchema schema,
                                                        OlapScriptInformation information);

    public abstract void onSchemaUnloaded(OlapEngineRequestContext requestContext,
                                         OlapSchema schema);

    public abstract void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext,
                                                    OlapSchema schema,
                                                    OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo);

    public abstract void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext,
                                                  OlapSchema schema,
                                                  OlapSchemaLoadPartitionsInfo loadPartitionsInfo);

    public abstract void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext,
                                                     OlapSchema schema);

    public abstract boolean isFullControl();

    public abstract OlapRoleApplicationPermissions getApplicationPermissions();

    public abstract IOlapSchemasPermission getSchemasPermissions();

    /**
     * The default returns a fresh profile from the no-argument constructor on every call.
     * OlapRoleFullControlPermissions, OlapRoleBuilderFullControlPermissions and
     * OlapRolePrintingPermissions do not override it.
     */
    public OlapRoleFlatDashboardsProfile getDashboardsPermissions() {
        return new OlapRoleFlatDashboardsProfile();
    }

    @Nullable
    public OlapRoleFlatDocsProfile getDocsPermissions() {
        // Returns null by default, so callers must handle a role with no docs profile; the three
        // role classes alongside this one keep this default.
        return null;
    }

    @Override
    public String toString() {
        // Calls the abstract isFullControl, giving for example "apply-permissions-elevated
        // (isFullControl:true)".
        return roleName + " (isFullControl:" + isFullControl() + ")";
    }
}
