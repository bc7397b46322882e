package rallemex.dorvefen.authorization.permissions.service;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Without access rights (not licensed) the roles are not used: every role has full control.
 */
public class OlapNotEnabledRolePermissionsService extends OlapAbstractRolePermissionsService {

	/**
	 * Roles are created on their first lookup and kept until setupOnStartupError. The map holds
	 * only the names asked for so far.
	 */
	private final Map<String, OlapRolePermissions> roles = new ConcurrentHashMap<>();

	@Override
	public void checkUserRole(OlapPrincipal principal) {
		// every role is accepted
	}

	@Override
	public OlapRolePermissions getRolePermissions(String roleName) {
		// computeIfAbsent gives concurrent lookups of one name the same instance. Any name, even
		// an undefined one, yields a full control role, so this never returns null. A null name
		// throws NullPointerException, since ConcurrentHashMap rejects null keys.
		return roles.computeIfAbsent(roleName, OlapRoleFullControlPermissions::new);
	}

	@Override
	public List<OlapRolePermissions> getAllRolePermissions() {
		// A copy holding only the roles looked up so far.
		return new ArrayList<>(roles.values());
	}

	/**
	 * No role is created on the fly: every role has full control.
	 */
	@Override
	public boolean deleteOnTheFlyRolePermissions(String roleName) {
		return false;
	}

	@Override
	public void deleteAllOnTheFlyRolePermissions() {
	}

	@Override
	public OlapRoleApplicationPermissions authorizeUserForApplications(OlapPrincipal principal) {
		return OlapRoleApplicationPermissions.FULL_CONTROL;
	}

	@Override
	public OlapRolePermissions getAdministratorRolePermissions() {
		// The administrator role is created on demand like any other name.
		return getRolePermissions(OlapPrincipal.ADMINISTRATOR_ROLE);
	}

	@Override
	public void setupOnStartupError() {
		// Drops the cached roles; later lookups create them again.
		roles.clear();
	}

	@Override
	public void setupApplicationsPermissionsOnStartup(OlapRequestId requestId, OlapRoleDefinitions definitions) {
		OlapLoggers.AUTHORIZATION.info("[auth] access rights not available : the roles definitions are not used");
	}

	@Override
	public void reportDashboardsPermissionsOnStartup(OlapRequestId requestId) {
	}

	@Override
	public void reportDocsPermissionsOnStartup(OlapRequestId requestId) {
	}

	@Override
	public boolean applyPermissions(OlapEngineRequestContext context, OlapRoleDefinitions definitions) {
		OlapLoggers.AUTHORIZATION.info("[auth] access rights not available : the roles definitions are not applied");
		// Always false: the definitions are never applied.
		return false;
	}

	@Override
	protected void doOnSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
		// Only the roles looked up so far are notified. Here an exception from one role stops the
		// rest, unlike forEachRole in the on-the-fly service.
		roles.values().forEach(role -> role.onSchemaLoaded(context, schema));
	}

	@Override
	protected void doOnSchemaMerged(OlapEngineRequestContext context, OlapSchema schema) {
		roles.values().forEach(role -> role.onSchemaMerged(context, schema));
	}

	@Override
	protected void doOnSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema) {
		roles.values().forEach(role -> role.onSchemaMergedOnError(context, schema));
	}

	@Override
	protected void doOnSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
		roles.values().forEach(role -> role.onSchemaWriteBackCommitted(context, schema, factManagers));
	}

	@Override
	protected void doOnSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
		roles.values().forEach(role -> role.onSchemaIncrLoaded(context, schema, incrLoadInfo));
	}

	@Override
	protected void doOnSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
		roles.values().forEach(role -> role.onSchemaIncrLoadedOnError(context, schema));
	}

	@Override
	protected void doOnSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information) {
		roles.values().forEach(role -> role.onSchemaScriptStatementApplied(context, schema, information));
	}

	@Override
	protected void doOnSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
		roles.values().forEach(role -> role.onSchemaUnloaded(context, schema));
	}

	@Override
	protected void doOnSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		roles.values().forEach(role -> role.onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo));
	}

	@Override
	protected void doOnSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		roles.values().forEach(role -> role.onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo));
	}

	@Override
	protected void doOnSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
		roles.values().forEach(role -> role.onSchemaPartitionsLoadError(context, schema));
	}
}
