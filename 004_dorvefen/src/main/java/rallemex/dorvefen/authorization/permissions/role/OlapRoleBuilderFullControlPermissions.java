/*
 * Defines the elevated full-control role variant for the builder. It fixes application permissions
 * to the FULL_CONTROL value, owns a builder-specific full-control schemas permissions object, and
 * reports itself as full control. Schema lifecycle events that arrive through the
 * OlapRolePermissions hooks are passed unchanged to that schemas object, so any per-schema state
 * is kept there and not in this class. The role definition is built once in the constructor and
 * returned as is. The UX labels carry a "(builder)" suffix that sets this role apart from the
 * plain full-control role.
 */
package rallemex.dorvefen.authorization.permissions.role;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleBuilderSchemasFullControlPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

public class OlapRoleBuilderFullControlPermissions extends OlapRolePermissions {

    private final OlapRoleDefinition roleDefinition;
    private final OlapRoleApplicationPermissions applicationsPermissions;
    /**
     * The field is typed as the builder-specific class rather than the OlapRoleSchemasPermissions
     * that getSchemasPermissions declares, so the forwarding hooks below can call it directly.
     * Each role object gets one fresh instance from the constructor.
     */
    private final OlapRoleBuilderSchemasFullControlPermissions schemasPermissions;

    public OlapRoleBuilderFullControlPermissions(String name) {
        super(name);
        // Application rights come from the static FULL_CONTROL value, not from a definition, so
        // the role definition built below plays no part in them here.
        this.applicationsPermissions = OlapRoleApplicationPermissions.FULL_CONTROL;
        this.schemasPermissions = new OlapRoleBuilderSchemasFullControlPermissions();
        // The definition is created from only the name and true, as OlapRoleFullControlPermissions
        // does by default. The printing role passes false instead and then attaches explicit
        // applications and schemas definitions.
        roleDefinition = new OlapRoleDefinition(name, true);
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // The three UX label methods return identical text, and the "(builder)" suffix is what
        // tells this role apart from OlapRoleFullControlPermissions in a display.
        return "full-control (builder)";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "full-control (builder)";
    }

    @Override
    public boolean isFullControl() {
        // Hard-wired to true, and OlapRolePermissions.toString includes this value: the instance
        // from createElevatedPermissionsForBuilder prints as "builder-elevated
        // (isFullControl:true)".
        return true;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationsPermissions;
    }

    @Override
    public OlapRoleSchemasPermissions getSchemasPermissions() {
        // Returns the same instance the lifecycle hooks update, so callers see the effects of
        // earlier schema events.
        return schemasPermissions;
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext,
                               OlapSchema schema) {
        // Each lifecycle hook in this class forwards its arguments unchanged to schemasPermissions
        // and adds no logic of its own. A new abstract hook in OlapRolePermissions needs the same
        // one-line forward here, or this class stops compiling.
        schemasPermissions.onSchemaLoaded(requestContext, schema);
    }

    @Override
    public void onSchemaMerged(OlapEngineRequestContext requestContext,
                               OlapSchema schema) {
        schemasPermissions.onSchemaMerged(requestContext, schema);
    }

    @Override
    public void onSchemaMergedOnError(OlapEngineRequestContext requestContext,
                               OlapSchema schema) {
        // Error hooks are forwarded the same way as success hooks, and some of them, such as
        // onSchemaIncrLoadedOnError and onSchemaPartitionsLoadError, carry no info object, unlike
        // their success counterparts.
        schemasPermissions.onSchemaMergedOnError(requestContext, schema);
    }

    @Override
    public void onSchemaWriteBackCommitted(OlapEngineRequestContext requestContext,
                                           OlapSchema schema,
                                           Set<IOlapFactManagerForWriteBack> factManagers) {
        schemasPermissions.onSchemaWriteBackCommitted(requestContext, schema, factManagers);
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext,
                                   OlapSchema schema,
                                   OlapSchemaIncrLoadInfo incrLoadInfo) {
        schemasPermissions.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
    }

    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext,
                                   OlapSchema schema) {
        schemasPermissions.onSchemaIncrLoadedOnError(requestContext, schema);
    }

    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext,
                                               OlapSchema schema,
                                               OlapScriptInformation information) {
        schemasPermissions.onSchemaScriptStatementApplied(requestContext, schema, information);
    }

    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext,
                                 OlapSchema schema) {
        schemasPermissions.onSchemaUnloaded(requestContext, schema);
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext,
                                           OlapSchema schema,
                                           OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        schemasPermissions.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext,
                                         OlapSchema schema,
                                         OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        schemasPermissions.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext,
                                            OlapSchema schema) {
        schemasPermissions.onSchemaPartitionsLoadError(requestContext, schema);
    }
}
