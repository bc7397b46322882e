package rallemex.dorvefen.authorization.permissions.service;

import rallemex.dorvefen.authorization.definition.application.OlapRoleApplicationsDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.applications.builder.OlapRoleApplicationPermissionsBuilder;
import rallemex.dorvefen.authorization.permissions.role.OlapRoleFullControlPermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRoleRegularPermissions;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationContext;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationHelper;
import rallemex.dorvefen.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.dorvefen.authorizationx.flat.definition.docs.OlapRoleFlatDocsProfile;
import rallemex.dorvefen.authorizationx.flat.definition.schemas.OlapRoleFlatSchemasDefinition;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.pub.authorization.OlapMaxUserExceededException;
import rallemex.dorvefen.pub.authorization.OlapMissingRoleException;
import rallemex.dorvefen.pub.principal.OlapOnTheFlyPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.pub.role.IOlapOnTheFlyRoleDescription;
import rallemex.dorvefen.request.log.OlapRequestId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The permissions of the roles of the roles definitions, plus the roles described on the fly by
 * the authentication (see OlapOnTheFlyPrincipal): such a role is created at the first login of its
 * description from its template role (applications, dashboards and documents permissions) and its
 * own schemas permissions; it is dropped once unused for the idle period. The administrator role
 * always exists (full control).
 */
public class OlapOnTheFlyRolePermissionsService extends OlapAbstractRolePermissionsService {

	/**
	 * Minutes an on-the-fly role is kept unused.
	 */
	private static final int ON_THE_FLY_IDLE_PERIOD_MIN = 60;

	/**
	 * One administrator instance shared by every roles map and handed to each regular role, so it
	 * stays the same object across reloads.
	 */
	private final OlapRolePermissions administrator = new OlapRoleFullControlPermissions(OlapPrincipal.ADMINISTRATOR_ROLE);

	/**
	 * Replaced as a whole, never edited after assignment. Volatile, so readers see either the old
	 * map or the new complete one.
	 */
	private volatile Map<String, OlapRolePermissions> roles = createRolesWithAdministratorOnly();

	/**
	 * Cleared whenever the roles map is replaced, so no on-the-fly role outlives the definitions
	 * its template came from.
	 */
	private final Map<String, OlapRolePermissions> onTheFlyRoles = new ConcurrentHashMap<>();

	private Map<String, OlapRolePermissions> createRolesWithAdministratorOnly() {
		final Map<String, OlapRolePermissions> map = new ConcurrentHashMap<>();
		map.put(OlapPrincipal.ADMINISTRATOR_ROLE, administrator);
		return map;
	}

	// roles

	@Override
	public void setupOnStartupError() {
		roles = createRolesWithAdministratorOnly();
		onTheFlyRoles.clear();
	}

	@Override
	public void setupApplicationsPermissionsOnStartup(OlapRequestId requestId, OlapRoleDefinitions definitions) throws OlapContextualBigException {
		final OlapRoleDefinitionErrorManager errorManager = new OlapRoleDefinitionErrorManager(false);
		// The valid roles are put in use before the errors are thrown. The invalid ones are simply
		// missing.
		roles = createRoles(definitions, errorManager);
		onTheFlyRoles.clear();
		if (errorManager.hasErrors()) {
			throw errorManager.asException();
		}
	}

	@Override
	public boolean applyPermissions(OlapEngineRequestContext context, OlapRoleDefinitions definitions) {
		final OlapRoleDefinitionErrorManager errorManager = new OlapRoleDefinitionErrorManager(false);
		final Map<String, OlapRolePermissions> newRoles = createRoles(definitions, errorManager);
		// Unlike at startup, a single invalid role rejects the whole apply, and the current roles
		// and on-the-fly roles stay in place.
		if (errorManager.hasErrors()) {
			context.getRequestStatusManager().onRequestErrors(context.getRequestClientUUID(), errorManager.getErrors());
			return false;
		}
		roles = newRoles;
		onTheFlyRoles.clear();
		return true;
	}

	/**
	 * The valid roles (the others are reported to the error manager and left out).
	 */
	private Map<String, OlapRolePermissions> createRoles(OlapRoleDefinitions definitions, OlapRoleDefinitionErrorManager errorManager) {
		final Map<String, OlapRolePermissions> newRoles = createRolesWithAdministratorOnly();
		for (OlapRoleDefinition definition : definitions.getDefinitions()) {
			// Errors are counted before validation so that only this definition's new errors
			// disable it.
			final int errorCount = errorManager.getErrors().size();
			OlapRoleDefinitionValidationHelper.validateDefinition(new OlapRoleDefinitionValidationContext(errorManager), definitions, definition);
			if (errorManager.getErrors().size() > errorCount) {
				OlapLoggers.AUTHORIZATION.error("[auth] role [" + definition.getName() + "] disabled (invalid definition)");
				continue;
			}
			try {
				// put replaces any entry already stored under the same name.
				newRoles.put(definition.getName(), createRole(definition));
			} catch (RuntimeException ex) {
				// Reports the exception against this definition. popContext in finally keeps the
				// context stack balanced even if addException throws.
				errorManager.pushContext(definition);
				try {
					errorManager.addException(ex);
				} finally {
					errorManager.popContext();
				}
			}
		}
		return newRoles;
	}

	private OlapRolePermissions createRole(OlapRoleDefinition definition) {
		if (definition.isFullControl()) {
			return new OlapRoleFullControlPermissions(definition.getName(), definition);
		}
		// A role without applications permissions gets every application disabled.
		final OlapRoleApplicationsDefinition applications = definition.getApplicationsPermissions() != null
				? definition.getApplicationsPermissions()
				: new OlapRoleApplicationsDefinition(OlapRoleApplicationsDefinition.createAllPermissionsAsDisabled());
		final OlapRoleApplicationPermissions applicationPermissions = OlapRoleApplicationPermissionsBuilder.create(definition.getName(), applications);
		return new OlapRoleRegularPermissions(getOlapEngineApplicationContext(), administrator, definition, applicationPermissions);
	}

	@Override
	public void reportDashboardsPermissionsOnStartup(OlapRequestId requestId) {
		for (OlapRolePermissions role : roles.values()) {
			final OlapRoleFlatDashboardsProfile dashboards = role.getDashboardsPermissions();
			if (dashboards.isOnError()) {
				OlapLoggers.AUTHORIZATION.error("[auth] role [" + role.getRoleName() + "] : invalid dashboards permissions (every dashboards feature denied)");
			}
		}
	}

	@Override
	public void reportDocsPermissionsOnStartup(OlapRequestId requestId) {
		for (OlapRolePermissions role : roles.values()) {
			final OlapRoleFlatDocsProfile docs = role.getDocsPermissions();
			// The documents permissions may be null; the dashboards permissions are not checked
			// for null.
			if (docs != null && docs.isOnError()) {
				OlapLoggers.AUTHORIZATION.error("[auth] role [" + role.getRoleName() + "] : invalid documents permissions (no document authorized)");
			}
		}
	}

	// principals

	@Override
	public void checkUserRole(OlapPrincipal principal) throws OlapMissingRoleException {
		// The on-the-fly role is set up first so that the lookup below finds it on the first login
		// of its description.
		if (principal instanceof OlapOnTheFlyPrincipal) {
			setupOnTheFlyRole(((OlapOnTheFlyPrincipal) principal).getOnTheFlyDescription());
		}
		// An on-the-fly role that could not be created ends up here as OlapMissingRoleException.
		if (getRolePermissions(principal.getRoleName()) == null) {
			throw new OlapMissingRoleException(principal.getName(), principal.getRoleName());
		}
	}

	private void setupOnTheFlyRole(IOlapOnTheFlyRoleDescription<?> description) {
		// Expiry runs only when an on-the-fly principal checks its role, not on a timer.
		expireOnTheFlyRoles();
		// Created once per on-the-fly role name: later logins with that name reuse it, even if
		// their description differs. When the function returns null no entry is stored, so the
		// next login tries again.
		onTheFlyRoles.computeIfAbsent(description.getOnTheFlyRoleName(), name -> {
			// Without a template role, every application is disabled and the role is marked
			// on-the-fly with itself as template.
			final OlapRolePermissions template = roles.get(description.getRoleName());
			final OlapRoleDefinition definition = new OlapRoleDefinition(name, false);
			definition.setDescription("on-the-fly role from [" + description.getRoleName() + "] for [" + description.getUserName() + "]");
			definition.setApplicationsPermissions(template != null && template.getDefinition().getApplicationsPermissions() != null
					? template.getDefinition().getApplicationsPermissions().copy()
					: new OlapRoleApplicationsDefinition(OlapRoleApplicationsDefinition.createAllPermissionsAsDisabled()));
			definition.setSchemasPermissions(new OlapRoleFlatSchemasDefinition(description.getSchemasDescriptionAsText()));
			definition.setDashboards(description.getDashboards());
			definition.setDocs(description.getDocs());
			final OlapRoleDefinitionErrorManager errorManager = new OlapRoleDefinitionErrorManager(false);
			// Validated without the roles definitions (null).
			OlapRoleDefinitionValidationHelper.validateDefinition(new OlapRoleDefinitionValidationContext(errorManager), null, definition);
			if (errorManager.hasErrors()) {
				OlapLoggers.AUTHORIZATION.error("[auth] on-the-fly role [" + name + "] not created : " + errorManager.asException().getMessage());
				return null;
			}
			final OlapRolePermissions permissions = createRole(definition);
			permissions.setAsOnTheFly(template != null ? template : permissions);
			OlapLoggers.AUTHORIZATION.info("[auth] on-the-fly role [" + name + "] created");
			return permissions;
		});
	}

	private void expireOnTheFlyRoles() {
		onTheFlyRoles.entrySet().removeIf(entry -> {
			final boolean expired = entry.getValue().isOnTheFlyIdlePeriodExpired(ON_THE_FLY_IDLE_PERIOD_MIN);
			if (expired) {
				OlapLoggers.AUTHORIZATION.info("[auth] on-the-fly role [" + entry.getKey() + "] dropped (idle)");
			}
			return expired;
		});
	}

	@Override
	@Nullable
	public OlapRolePermissions getRolePermissions(String roleName) {
		// A regular role takes precedence over an on-the-fly role of the same name. Only
		// on-the-fly lookups reset the idle clock.
		final OlapRolePermissions role = roles.get(roleName);
		if (role != null) {
			return role;
		}
		final OlapRolePermissions onTheFly = onTheFlyRoles.get(roleName);
		if (onTheFly != null) {
			// Each lookup restarts the idle period, so only a role unused for 60 minutes is
			// dropped.
			onTheFly.resetOnTheFlyLastUsed();
		}
		return onTheFly;
	}

	@Override
	public List<OlapRolePermissions> getAllRolePermissions() {
		final List<OlapRolePermissions> all = new ArrayList<>(roles.values());
		all.addAll(onTheFlyRoles.values());
		return all;
	}

	@Override
	public boolean deleteOnTheFlyRolePermissions(String roleName) {
		// True only when an on-the-fly role of that name was present; regular roles are never
		// removed here.
		return onTheFlyRoles.remove(roleName) != null;
	}

	@Override
	public void deleteAllOnTheFlyRolePermissions() {
		onTheFlyRoles.clear();
	}

	@Override
	public OlapRoleApplicationPermissions authorizeUserForApplications(OlapPrincipal principal) throws OlapMaxUserExceededException, OlapMissingRoleException {
		// An on-the-fly role that was never set up or has already expired gives
		// OlapMissingRoleException here, because this path creates no role.
		final OlapRolePermissions role = getRolePermissions(principal.getRoleName());
		if (role == null) {
			throw new OlapMissingRoleException(principal.getName(), principal.getRoleName());
		}
		return role.getApplicationPermissions();
	}

	@Override
	public OlapRolePermissions getAdministratorRolePermissions() {
		return administrator;
	}

	// schemas life cycle

	private void forEachRole(Consumer<OlapRolePermissions> action) {
		// Iterates over a copy, so roles added or removed meanwhile do not disturb the loop. A
		// failing role is logged and the others are still updated.
		final List<OlapRolePermissions> all = new ArrayList<>(roles.values());
		all.addAll(onTheFlyRoles.values());
		for (OlapRolePermissions role : all) {
			try {
				action.accept(role);
			} catch (RuntimeException ex) {
				OlapLoggers.AUTHORIZATION.error("[auth] role [" + role.getRoleName() + "] permissions update error", ex);
			}
		}
	}

	@Override
	protected void doOnSchemaLoaded(OlapEngineRequestContext context, OlapSchema schema) {
		forEachRole(role -> role.onSchemaLoaded(context, schema));
	}

	@Override
	protected void doOnSchemaMerged(OlapEngineRequestContext context, OlapSchema schema) {
		forEachRole(role -> role.onSchemaMerged(context, schema));
	}

	@Override
	protected void doOnSchemaMergedOnError(OlapEngineRequestContext context, OlapSchema schema) {
		forEachRole(role -> role.onSchemaMergedOnError(context, schema));
	}

	@Override
	protected void doOnSchemaWriteBackCommitted(OlapEngineRequestContext context, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
		forEachRole(role -> role.onSchemaWriteBackCommitted(context, schema, factManagers));
	}

	@Override
	protected void doOnSchemaIncrLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
		forEachRole(role -> role.onSchemaIncrLoaded(context, schema, incrLoadInfo));
	}

	@Override
	protected void doOnSchemaIncrLoadedOnError(OlapEngineRequestContext context, OlapSchema schema) {
		forEachRole(role -> role.onSchemaIncrLoadedOnError(context, schema));
	}

	@Override
	protected void doOnSchemaScriptStatementApplied(OlapEngineRequestContext context, OlapSchema schema, OlapScriptInformation information) {
		forEachRole(role -> role.onSchemaScriptStatementApplied(context, schema, information));
	}

	@Override
	protected void doOnSchemaUnloaded(OlapEngineRequestContext context, OlapSchema schema) {
		forEachRole(role -> role.onSchemaUnloaded(context, schema));
	}

	@Override
	protected void doOnSchemaPartitionsUnloaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
		forEachRole(role -> role.onSchemaPartitionsUnloaded(context, schema, unloadPartitionsInfo));
	}

	@Override
	protected void doOnSchemaPartitionsLoaded(OlapEngineRequestContext context, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
		forEachRole(role -> role.onSchemaPartitionsLoaded(context, schema, loadPartitionsInfo));
	}

	@Override
	protected void doOnSchemaPartitionsLoadError(OlapEngineRequestContext context, OlapSchema schema) {
		forEachRole(role -> role.onSchemaPartitionsLoadError(context, schema));
	}
}
