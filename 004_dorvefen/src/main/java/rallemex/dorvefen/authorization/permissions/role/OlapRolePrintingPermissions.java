/*
 * Defines a fixed read-only printing role. The constructor assembles an applications definition
 * that grants reader features for report documents, dashboards, discussions and notes, plus a
 * snapshot entry with no features. It also builds a schemas definition with read access on a
 * selection. Both definitions are attached to a role definition and are also turned into the
 * runtime permission objects, so what getDefinition describes and what the getters return come
 * from the same objects. The role is never full control, its UX labels all read "printing", and
 * each schema lifecycle hook forwards to the printing schemas permissions object.
 */
package rallemex.dorvefen.authorization.permissions.role;

import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationFeatureDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleReportDashboardApplicationDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleReportDashboardDiscussionApplicationDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleReportDashboardNoteApplicationDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleReportDashboardSnapshotApplicationDefinition;
import rallemex.dorvefen.authorization.definition.application.OlapRoleReportDocManagementApplicationDefinition;
import rallemex.dorvefen.authorization.definition.common.OlapRoleAccessDefinition;
import rallemex.dorvefen.authorization.definition.common.OlapRoleEntityListTypeDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.schema.OlapRoleSchemaEntityListDefinition;
import rallemex.dorvefen.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.applications.builder.OlapRoleApplicationPermissionsBuilder;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRolePrintingSchemasPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class OlapRolePrintingPermissions extends OlapRolePermissions {

    private final OlapRoleDefinition roleDefinition;
    private final OlapRoleApplicationPermissions applicationsPermissions;
    /**
     * Declared as the base schemas type, though the constructor always stores an
     * OlapRolePrintingSchemasPermissions.
     */
    private final OlapRoleSchemasPermissions schemasPermissions;

    public OlapRolePrintingPermissions(String name) {
        super(name);

        // The order of the adds sets the order of entries in the applications definition. Each
        // entry is a specific definition class that receives its own list of feature definitions.
        List<OlapRoleApplicationDefinition> applications = new ArrayList<>();
        // Each reader feature is created with true, one feature per application, and Arrays.asList
        // wraps it in a fixed-size list.
        applications.add(new OlapRoleReportDocManagementApplicationDefinition(
                Arrays.asList(new OlapRoleApplicationFeatureDefinition("app.reportDocManagement.reader", true))
        ));
        applications.add(new OlapRoleReportDashboardApplicationDefinition(
                Arrays.asList(new OlapRoleApplicationFeatureDefinition("app.reportDashboard.reader", true))
        ));
        applications.add(new OlapRoleReportDashboardDiscussionApplicationDefinition(
                Arrays.asList(new OlapRoleApplicationFeatureDefinition("app.reportDashboardDiscussion.reader", true))
        ));
        applications.add(new OlapRoleReportDashboardNoteApplicationDefinition(
                Arrays.asList(new OlapRoleApplicationFeatureDefinition("app.reportDashboardNote.reader", true))
        ));
        // The snapshot application gets a zero-length feature array, so it appears in the
        // definition with no features, unlike the four reader entries above it.
        applications.add(new OlapRoleReportDashboardSnapshotApplicationDefinition(Arrays.asList(new OlapRoleApplicationFeatureDefinition[0])));

        // This single applicationPerms object feeds both the role definition and the runtime
        // application permissions built below.
        OlapRoleApplicationsDefinition applicationPerms = new OlapRoleApplicationsDefinition(applications);

        // Schemas: read access on a selection
        OlapRoleSchemasDefinition schemasPerms = new OlapRoleSchemasDefinition(
                OlapRoleAccessDefinition.READ,
                new OlapRoleSchemaEntityListDefinition(
                        OlapRoleEntityListTypeDefinition.SELECTION
                )
        );

        // The role definition gets false here, while both full-control roles pass true, and this
        // matches isFullControl returning false. The definition starts from the name and is then
        // given the two permission definitions.
        roleDefinition = new OlapRoleDefinition(name, false);
        // Both definitions are attached by reference before the runtime objects are built, and the
        // same instances are passed on below.
        roleDefinition.setApplicationsPermissions(applicationPerms);
        roleDefinition.setSchemasPermissions(schemasPerms);

        // The builder turns the applications definition into runtime permissions, with "print" as
        // its first argument. This replaces the static FULL_CONTROL value that the full-control
        // roles use.
        this.applicationsPermissions = OlapRoleApplicationPermissionsBuilder.create("print", applicationPerms);
        // The printing-specific schemas class wraps the schemas definition and then receives every
        // forwarded lifecycle event.
        this.schemasPermissions = new OlapRolePrintingSchemasPermissions(schemasPerms);
    }

    @Override
    public OlapRoleDefinition getDefinition() {
        return roleDefinition;
    }

    @Override
    public String getSchemaPermsDefinitionForUX() {
        // A constant label, identical in all three UX methods.
        return "printing";
    }

    @Override
    public String getDashboardsPermsDefinitionForUX() {
        return "printing";
    }

    @Override
    public String getDocsPermsDefinitionForUX() {
        return "printing";
    }

    @Override
    public boolean isFullControl() {
        // Always false, so toString shows "(isFullControl:false)" for this role.
        return false;
    }

    @Override
    public OlapRoleApplicationPermissions getApplicationPermissions() {
        return applicationsPermissions;
    }

    @Override
    public OlapRoleSchemasPermissions getSchemasPermissions() {
        return schemasPermissions;
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext,
                               OlapSchema schema) {
        // From here on, each hook forwards its arguments unchanged to schemasPermissions, and this
        // class adds no checks of its own.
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
        // The load-error hook carries no partitions info, so only the context and schema reach the
        // schemas object.
        schemasPermissions.onSchemaPartitionsLoadError(requestContext, schema);
    }

}
