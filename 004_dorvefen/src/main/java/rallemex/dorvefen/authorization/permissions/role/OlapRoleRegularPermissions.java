/*
 * Holds the permissions of a role that is not full control, built from one role definition. The
 * constructor picks a schema-permissions implementation from the runtime type of the definition's
 * schemas part, either hierarchical or flat, and keeps it for the object's life. Dashboard and
 * docs permissions, and their UX text, are read from the definition on each call. The schema UX
 * text comes from the chosen schema-permissions object instead. Every schema lifecycle callback is
 * passed unchanged to that same object, so any per-schema state is kept there and not in this
 * class.
 */
package rallemex.dorvefen.authorization.permissions.role;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.schema.OlapRoleSchemasDefinition;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.schema.OlapRoleHierarchicalSchemasRegularPermissions;
import rallemex.dorvefen.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.dorvefen.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.dorvefen.authorizationx.flat.permissions.schemas.OlapRoleFlatSchemasRegularPermissions;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasPermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class OlapRoleRegularPermissions extends OlapRolePermissions {
	
	/**
	 * Source of the role name given to the superclass and of the dashboard and docs data returned
	 * below.
	 */
	private final OlapRoleDefinition roleDefinition;
	private final OlapRoleApplicationPermissions applicationPermissions;
	/**
	 * Chosen once in the constructor; every schema lifecycle callback and the schema UX text go
	 * through it.
	 */
	private final OlapRoleSchemasPermissions schemasPermissions;
	
	/**
	 * administratorPermissions is not kept here; it is only handed on to whichever
	 * schema-permissions implementation is built.
	 */
	public OlapRoleRegularPermissions(final OlapEngineApplicationContext olapEngineApplicationContext, final OlapRolePermissions administratorPermissions, final OlapRoleDefinition roleDefinition, OlapRoleApplicationPermissions applicationPermissions) {
		// The role name passed up is read from the definition, so a null definition fails here
		// before any field is set.
		super(roleDefinition.getName());
		
		this.roleDefinition = roleDefinition;
		this.applicationPermissions = applicationPermissions;
		
		// Only the runtime type of this value is checked; both implementations receive the whole
		// role definition, not this object. A value of any other type, including null, fails the
		// instanceof tests and ends in the exception below.
		IOlapRoleSchemasDefinition schemasDefinitions = roleDefinition.getSchemasPermissions();
		if (schemasDefinitions instanceof OlapRoleSchemasDefinition) {
			this.schemasPermissions = new OlapRoleHierarchicalSchemasRegularPermissions(olapEngineApplicationContext, administratorPermissions, roleDefinition);
		} else if (schemasDefinitions instanceof OlapRoleFlatSchemasDefinition) {
			this.schemasPermissions = new OlapRoleFlatSchemasRegularPermissions(olapEngineApplicationContext, administratorPermissions, roleDefinition);
		} else {
			// Reached when the schemas definition is neither hierarchical nor flat, so no instance
			// ever exists with schemasPermissions unset.
			throw new RuntimeException("internal error: unexpected role definition type");
		}
	}
	
	@Override
	public OlapRoleDefinition getDefinition() {
		return roleDefinition;
	}
	
	@Override
	public String getSchemaPermsDefinitionForUX() {
		// Comes from the chosen implementation, unlike the dashboards and docs text below, which
		// come straight from the definition.
		return schemasPermissions.getDefinitionForUX();
	}
	
	@Override
	public String getDashboardsPermsDefinitionForUX() {
		return roleDefinition.getDashboardsDefinitionForUX();
	}
	
	@Override
	public String getDocsPermsDefinitionForUX() {
		return roleDefinition.getDocsDefinitionForUX();
	}
	
	@Override
	public boolean isFullControl() {
		// Fixed to false for every instance of this class.
		return false;
	}
	
	@Override
	public OlapRoleApplicationPermissions getApplicationPermissions() {
		return this.applicationPermissions;
	}
	
	@Override
	public OlapRoleSchemasPermissions getSchemasPermissions() {
		return this.schemasPermissions;
	}
	
	@Override
	public OlapRoleFlatDashboardsProfile getDashboardsPermissions() {
		// Delegated to the definition on each call; nothing is cached in this object.
		return roleDefinition.getValidatedDashboardsPermissions();
	}
	
	@Override
	@Nullable
	public OlapRoleFlatDocsProfile getDocsPermissions() {
		// May be null per the annotation, so callers must check the result before use.
		return roleDefinition.getValidatedDocsPermissions();
	}
	
	@Override
	public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
		// This and each following callback forward their arguments as received, in the order the
		// caller delivers the events.
		this.schemasPermissions.onSchemaLoaded(requestContext, schema);
	}
	
	@Override
	public void onSchemaMerged(OlapEngineRequestContext requestContext, OlapSchema schema) {
		this.schemasPermissions.onSchemaMerged(requestContext, schema);
	}
	
	@Override
	public void onSchemaMergedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
		this.schemasPermissions.onSchemaMergedOnError(requestContext, schema);
	}
	
	@Override
	public void onSchemaWriteBackCommitted(OlapEngineRequestContext requestContext, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
		this.schemasPermissions.onSchemaWriteBackCommitted(requestContext, schema, factManagers);
	}
	
	@Override
	public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
		this.schemasPermissions.onSchemaIncrLoaded(requestContext, schema, incrLoadInfo);
	}
	
	@Override
	public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
		this.schemasPermissions.onSchemaIncrLoadedOnError(requestContext, schema);
	}
	
	@Override
	public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information) {
		this.schemasPermissions.onSchemaScriptStatementApplied(requestContext, schema, information);
	}
	
	@Override
	public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
		this.schemasPermissions.onSchemaUnloaded(requestContext, schema);
	}
	
	@Override
	public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		this.schemasPermissions.onSchemaPartitionsUnloaded(requestContext, schema, unloadPartitionsInfo);
	}
	
	@Override
	public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		this.schemasPermissions.onSchemaPartitionsLoaded(requestContext, schema, loadPartitionsInfo);
	}
	
	@Override
	public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema) {
		this.schemasPermissions.onSchemaPartitionsLoadError(requestContext, schema);
	}
	
}
