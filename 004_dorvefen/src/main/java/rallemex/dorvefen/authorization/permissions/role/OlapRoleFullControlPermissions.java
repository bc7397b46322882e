/*
 * Defines the general full-control role. Its application permissions are fixed to FULL_CONTROL,
 * each instance owns its own full-control schemas permissions object, and isFullControl always
 * returns true. Unlike the builder variant, it can adopt a role definition supplied by the caller
 * and falls back to a minimal one built from the name. Schema lifecycle events received through
 * the OlapRolePermissions hooks are forwarded unchanged to the schemas object, which holds any
 * state those events update.
 */
package rallemex.dorvefen.authorization.permissions.role;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasFullControlPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRoleFullControlPermissions extends OlapRolePermissions {

    private final OlapRoleDefinition roleDefinition;
    private final OlapRoleApplicationPermissions applicationsPermissions;
    /**
     * A different schemas class from the one the builder variant uses; apart from that, the two
     * roles differ only in their UX labels and in the optional definition argument.
     */
    private final OlapRoleSchemasFullControlPermissions schemasPermissions;

    public OlapRoleFullControlPermissions(String name) {
        // Delegates with a null definition, so both constructors share one initialisation path.
        this(name, null);
    }
    /**
     * A supplied definition is only returned by getDefinition. Application and schema permissions
     * are fixed whatever it contains, so a definition that lists fewer rights does not restrict
     * this role.
     */
    public OlapRoleFullControlPermissions(String name, @Nullable OlapRoleDefinition definition) {
        super(name);
        this.applicationsPermissions = OlapRoleApplicationPermissions.FULL_CONTROL;
        this.schemasPermissions = new OlapRoleSchemasFullControlPermissions();
        // Null selects a fresh definition built from the name and true, the same kind the builder
        // variant always builds. createElevatedPermissionsForApplyPermissions reaches this branch
        // through the one-argument constructor.
        if (definition == null) {
            roleDefinition = new OlapRoleDefinition(name, true);
        }
        else {
            // Stored by reference, so later changes the caller makes to that definition object
            // show through getDefinition.
            roleDefinition = definition;
        }
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // The plain "full-control" label, without the "(builder)" suffix of the builder variant,
        // and the same text in all three UX methods.
        return "full-control";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "full-control";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "full-control";
    }

    @Override
    public boolean isFullControl() {
        return true;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationsPermissions;
    }

    @Override
    public OlapRoleSchemasPermissions getSchemasPermissions() {
        // The declared return type is the OlapRoleSchemasPermissions base, while the field keeps
        // the concrete full-control class for use by the hooks.
        return schemasPermissions;
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext,
                               OlapSchema schema) {
        // Each hook forwards its arguments unchanged to schemasPermissions, and this role keeps no
        // per-schema state of its own.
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
        // The error hook takes no OlapSchemaIncrLoadInfo, unlike onSchemaIncrLoaded, and passes
        // only the context and schema along.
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
