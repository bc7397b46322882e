/*
 * Keeps one role's permissions on each schema in step with schema lifecycle events, and builds the
 * real permissions only when they are first asked for. Most event handlers swap in a "not created"
 * placeholder; for incremental loads and partition changes they can instead wrap the previous
 * built permission with the change info, so it can be incremented later rather than rebuilt.
 * getSchemaPermissions resolves the placeholder by building from scratch or by incrementing,
 * reports any errors on the request, and stores the result. Each handler that changes a slot, and
 * every lookup, holds the private lock. Swaps made through switchPermissions also tell the cache
 * manager the new and previous permission. Subclasses build the permissions for roles that are not
 * full-control.
 */
package rallemex.dorvefen.authorizationx.permissions.schemas;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorException;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionApplyValidationContext;
import rallemex.dorvefen.authorization.validation.common.OlapRoleDefinitionValidationHelper;
import rallemex.dorvefen.authorizationx.definition.schemas.IOlapRoleSchemasDefinition;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaFullControlPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedIncrLoadPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedLoadPartitionsPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaNotCreatedUnloadPartitionsPermissions;
import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleSchemaOnErrorPermissions;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.schemas.OlapEngineInMemorySchemaDefFactoryHelper;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaIncrLoadInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaLoadPartitionsInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaUnloadPartitionsInfo;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Abstract base: subclasses only supply doCreateSchemaPermissionsX; slot changes, lazy building
 * and error reporting all happen here.
 */
public abstract class OlapRoleSchemasRegularPermissions extends OlapRoleSchemasPermissions {

	/**
	 * Source of the request status manager and the cache manager, and passed into the validation
	 * context used during building.
	 */
	private final OlapEngineApplicationContext olapEngineApplicationContext;
    /**
     * Handed to the validation context when a role definition is checked against a schema during
     * an on-demand build.
     */
    private final OlapRolePermissions administratorPermissions;
    /**
     * The role whose schema permissions this instance manages; its name labels log lines, cache
     * notifications and error permissions.
     */
    private final OlapRoleDefinition roleDefinition;
    /**
     * Guards this role's permission slot on every schema. Java monitors are reentrant, so
     * getSchemaPermissions can call isSchemaAuthorized and unsafeOnDemandSchemaPermissions, which
     * lock again, without deadlock.
     */
    private final Object lock = new Object();

    public OlapRoleSchemasRegularPermissions(OlapEngineApplicationContext olapEngineApplicationContext,
                                             OlapRolePermissions administratorPermissions, OlapRoleDefinition roleDefinition) {
        this.olapEngineApplicationContext = olapEngineApplicationContext;
        this.administratorPermissions = administratorPermissions;
        this.roleDefinition = roleDefinition;
    }

    @Override
    public String getDefinitionForUX() {
        return roleDefinition.getSchemaPermsDefinitionForUX();
    }

    @Override
    public void onSchemaLoaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (loaded) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            // Writes the placeholder with setPermissions instead of switchPermissions, so the
            // cache manager gets no switch notification for this event.
            schema.setPermissions(this, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    @Override
    public void onSchemaMerged(OlapEngineRequestContext requestContext, OlapSchema schema) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (merge) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            // A merge always discards what was there and resets to a from-scratch placeholder,
            // notifying the cache manager of the previous permission.
            switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    @Override
    public void onSchemaMergedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (merge-on-error) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    /**
     * Write-back commits leave the current permissions untouched.
     */
    @Override
    public void onSchemaWriteBackCommitted(OlapEngineRequestContext requestContext, OlapSchema schema, Set<IOlapFactManagerForWriteBack> factManagers) {
        // NOP
    }

    @Override
    public void onSchemaIncrLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaIncrLoadInfo incrLoadInfo) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            // If the incremental load added members, the previous permissions are dropped and
            // rebuilt from scratch; only loads without new members may reuse them.
            if (incrLoadInfo.hasNewMembers()) {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (incr-load) on-demand permissions setup (role:" + roleDefinition.getName() + ") SCRATCH (new-members)");
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
            } else {
                IOlapSchemaPermission permission = schema.getPermissions(this);
                // Only a permission that exists, is not in error and is already created can serve
                // as the base for an incremental update; null, error or still-pending slots fall
                // back to a scratch placeholder.
                if ((permission == null) || permission.isError() || (!permission.isCreated())) {
                    if (logger.isInfoEnabled()) {
                        logger.info("authorization : schema [" + schema.getName() + "] (incr-load) on-demand permissions setup (role:" + roleDefinition.getName() + ") SCRATCH");
                    }
                    switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("authorization : schema [" + schema.getName() + "] (incr-load) on-demand permissions setup (role:" + roleDefinition.getName() + ") INCR");
                    }
                    // Wraps the existing permission with the load info; a later
                    // getSchemaPermissions call increments it instead of rebuilding, if the
                    // wrapper reports itself as incremental.
                    switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedIncrLoadPermissions(permission, incrLoadInfo));
                }
            }
        }
    }

    /**
     * A failed incremental load never keeps the old permission as a base; it always resets to
     * scratch.
     */
    @Override
    public void onSchemaIncrLoadedOnError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (incr-load on-error) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    /**
     * Any applied script statement resets to scratch, because the shown code cannot tell what the
     * statement changed.
     */
    @Override
    public void onSchemaScriptStatementApplied(OlapEngineRequestContext requestContext, OlapSchema schema, OlapScriptInformation information) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (script statement applied) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    /**
     * Unloading does not clear this role's slot on the schema.
     */
    @Override
    public void onSchemaUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema) {
        // NOP
    }

    @Override
    public void onSchemaPartitionsUnloaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaUnloadPartitionsInfo unloadPartitionsInfo) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            IOlapSchemaPermission permission = schema.getPermissions(this);
            // Same base rule as incremental loads: an incremental wrapper is used only over a
            // created, non-error permission.
            if ((permission == null) || permission.isError() || (!permission.isCreated())) {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions unloaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") SCRATCH");
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions unloaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") INCR");
                }
                // The wrapper keeps the previous permission and the unloaded-partition info for a
                // later increment.
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedUnloadPartitionsPermissions(permission, unloadPartitionsInfo));
            }
        }
    }

    @Override
    public void onSchemaPartitionsLoaded(OlapEngineRequestContext requestContext, OlapSchema schema, OlapSchemaLoadPartitionsInfo loadPartitionsInfo) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        synchronized (lock) {
            IOlapSchemaPermission permission = schema.getPermissions(this);
            if ((permission == null) || permission.isError() || (!permission.isCreated())) {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions loaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") SCRATCH");
                }
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedPermissions(schema));
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("authorization : schema [" + schema.getName() + "] (partitions loaded) on-demand permissions setup (role:" + roleDefinition.getName() + ") INCR");
                }
                // The wrapper keeps the previous permission and the loaded-partition info for a
                // later increment.
                switchPermissions(requestContext, schema, new OlapRoleSchemaNotCreatedLoadPartitionsPermissions(permission, loadPartitionsInfo));
            }
        }
    }

    @Override
    public void onSchemaPartitionsLoadError(OlapEngineRequestContext requestContext, OlapSchema schema) {
        Logger logger = requestContext.getLoggers()
                .authorization();
        // Like onSchemaLoaded, this sets the placeholder directly, so the cache manager is not
        // notified of a switch.
        synchronized (lock) {
            if (logger.isInfoEnabled()) {
                logger.info("authorization : schema [" + schema.getName() + "] (partitions error) on-demand permissions setup (role:" + roleDefinition.getName() + ")");
            }
            // NO-NEED TO CLEAR HERE
            schema.setPermissions(this, new OlapRoleSchemaNotCreatedPermissions(schema));
        }
    }

    /**
     * Any permission already in the slot counts as authorized, even a placeholder or an error
     * permission. Only an empty slot sends the check to the validated schemas definition. If
     * reading that definition throws, the failure is logged and access is denied rather than
     * thrown to the caller.
     */
    @Override
    protected final boolean isSchemaAuthorized(OlapSchema schema) {
        synchronized (lock) {
            IOlapSchemaPermission permission = schema.getPermissions(this);
            if (permission != null) {
                return true;
            } else {
                try {
                    IOlapRoleSchemasDefinition schemas = roleDefinition.getValidatedSchemasPermissions();
                    return schemas.isSchemaAuthorized(schema.getName());
                } catch (RuntimeException ex) {
                    OlapLoggers.AUTHORIZATION.error("[auth] schema [" + schema.getName() + "] access is disabled for role [" + roleDefinition.getName() + "] due to invalid schemas definition.", ex);
                    return false;
                }
            }
        }
    }

    @Override
    public final IOlapSchemaPermission getSchemaPermissions(OlapEngineRequestContext context, OlapSchema schema, boolean withPerspective) {
        IOlapSchemaPermission permission;
        OlapRequestId requestId = context.getRequestId();
        synchronized (lock) {
            IOlapSchemaPermission permissions = schema.getPermissions(this);
            // An empty slot should not normally occur, since the lifecycle handlers fill it. Here
            // it is recovered by creating a placeholder, provided the role's definition authorizes
            // the schema.
            if (permissions == null) {
                // NOT INITIALIZED, SHOULD NOT HAPPEN ... BUT WE RECOVER
                // CREATE ON-DEMAND
                if (isSchemaAuthorized(schema)) {
                    // The placeholder is not created yet, so it falls through to the build step
                    // below within this same call.
                    permissions = new OlapRoleSchemaNotCreatedPermissions(schema); // JUST A PLACEHOLDER
                } else {
                    // OOPS : INCOHERENCE
                    throw new OlapRoleAuthorizationRuntimeException("The schema [" + schema.getName() + "] is not available (permissions inconsistency)");
                }
            }
            // This is the lazy build. After onSchemaLoaded the slot holds a non-incremental
            // placeholder, so the first call builds the permissions in full. The result is
            // switched in, so the next call finds isCreated true and skips this block. An
            // incremental wrapper is instead resolved by increment with the role name.
            if (permissions.isCreated() == false) {
                if (permissions.isIncremental() == false) {
                    permissions = onDemandSchemaPermissions(context, requestId, schema);
                } else {
                    permissions = permissions.increment(roleDefinition.getName());
                }
                // REPORT PERMISSIONS DEFINITIONS ISSUES : ON THE FLY, WE EMIT ERRORS
                reportPermissionsOnError(requestId.getClientUUID(), permissions);
                // Stores the built result in place of the placeholder, error results included, and
                // notifies the cache manager.
                switchPermissions(context, schema, permissions);
            }
            // Only the returned value is decorated with the perspective; the stored slot keeps the
            // undecorated permission.
            if (withPerspective) {
                permission = schema.decorateWithPerspective(permissions);
            } else {
                permission = permissions;
            }
        }
        return permission;
    }

    /**
     * Logs each error of an error permission, then records against the client UUID a generic
     * UNEXPECTED_ERROR for the role followed by the detailed error list.
     */
    private void reportPermissionsOnError(String requestUuid, IOlapSchemaPermission permissions) {
        if (permissions.isError()) {
            OlapLoggers.AUTHORIZATION.error("[auth] schema access is disabled for role [" + roleDefinition.getName() + "] due to the following errors.");
            for (OlapContextualError error : permissions.getErrors()) {
                OlapLoggers.AUTHORIZATION.error("[auth] " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
            }
            DorveFenRequestStatusManager statusManager = olapEngineApplicationContext.getRequestStatusManager();
            statusManager.onRequestError(requestUuid, new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, "authorization : schema access is disabled for role [" + roleDefinition.getName() + "] due to permissions definitions errors."));
            statusManager.onRequestErrors(requestUuid, permissions.getErrors());
        }
    }

    /**
     * Every notified swap goes through here. The schema returns the permission it replaced, and
     * the cache manager receives the role name with both the new and the previous permission.
     */
    private void switchPermissions(OlapEngineRequestContext context, OlapSchema schema, IOlapSchemaPermission permissions) {
        IOlapSchemaPermission prev = schema.switchPermissions(this, permissions);
        OlapCacheManager cacheManager = olapEngineApplicationContext.getCacheManager();
        cacheManager.onSchemaSecurityPermissionsSwitched(context, schema, roleDefinition.getName(), permissions, prev);
    }

    /**
     * Turns build failures into an error permission, so the build step of getSchemaPermissions
     * returns a value instead of throwing. A contextual exception keeps its full error list; any
     * other runtime exception becomes a single UNEXPECTED_ERROR carrying the exception's message.
     */
    private IOlapSchemaPermission onDemandSchemaPermissions(OlapEngineRequestContext context, OlapRequestId requestId, OlapSchema schema) {
        try {
            return unsafeOnDemandSchemaPermissions(context, requestId, schema);
        } catch (OlapContextualBigException ex) {
            return new OlapRoleSchemaOnErrorPermissions(roleDefinition.getName(), schema, ex.getErrors());
        } catch (RuntimeException ex) {
            List<OlapContextualError> errors = new ArrayList<>();
            errors.add(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, ex.getMessage()));
            return new OlapRoleSchemaOnErrorPermissions(roleDefinition.getName(), schema, errors);
        }
    }

    /**
     * Builds from scratch in four steps: validate the whole role definition against this schema;
     * stop if errors were collected; check that the schema is authorized; create the permissions
     * and check for errors again. Collected errors leave as the error manager's combined
     * exception.
     */
    private IOlapSchemaPermission unsafeOnDemandSchemaPermissions(OlapEngineRequestContext context, OlapRequestId requestId, OlapSchema schema)
            throws OlapContextualBigException {
        String roleName = roleDefinition.getName();
        if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
            OlapLoggers.AUTHORIZATION.info("[auth] create (from-scratch) permissions for role [" + roleName + "] schema [" + schema.getName() + "]");
        }
        synchronized (lock) {
            // A fresh error manager for each build keeps errors from earlier builds or other
            // schemas out of this result.
            OlapRoleDefinitionErrorManager errorManager = new OlapRoleDefinitionErrorManager(false);
            try {
                OlapRoleDefinitionApplyValidationContext validationContext = new OlapRoleDefinitionApplyValidationContext(olapEngineApplicationContext,
                        context.isSessionLess(),
                        administratorPermissions,
                        requestId,
                        errorManager,
                        new OlapEngineInMemorySchemaDefFactoryHelper(schema.getDefinitionFactory()),
                        schema);
                // CHECK-VALIDATED FOR ROLE DEFINITION
                OlapRoleDefinitionValidationHelper.validateDefinition(validationContext, null, roleDefinition);
                // Validation records problems in the error manager instead of throwing, so they
                // have to be checked and raised here.
                if (errorManager.hasErrors()) {
                    throw errorManager.asException();
                }
                IOlapRoleSchemasDefinition schemasPermissions = roleDefinition.getValidatedSchemasPermissions();
                // An unauthorized schema yields an error permission with a message, not an
                // exception, so it is stored and reported like any other failure.
                if (schemasPermissions.isSchemaAuthorized(schema.getName()) == false) {
                    return new OlapRoleSchemaOnErrorPermissions(roleDefinition.getName(), schema, "schema [" + schema.getName() + " is not authorized in role [" + roleName + "]");
                }
                // CREATE SCHEMA INSTANCE (FOR PERMISSIONS)
                IOlapSchemaPermission schemaPermissions = doCreateSchemaPermissions(validationContext, roleDefinition, schema);
                // Permission creation can also record errors without throwing; any recorded error
                // stops the result from being returned as valid.
                if (errorManager.hasErrors()) {
                    throw errorManager.asException();
                }
                if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                    OlapLoggers.AUTHORIZATION.info("[auth] create (from-scratch) permissions for role [" + roleName + "] schema [" + schema.getName() + "] done successfully");
                }
                return schemaPermissions;
            } catch (OlapRoleDefinitionErrorException ex) {
                // A role-definition exception adds its single error to those already collected,
                // then everything is rethrown together.
                errorManager.addError(ex.getError());
                throw errorManager.asException();
            } catch (RuntimeException ex) {
                // Any other runtime exception is added to the manager so it travels in the same
                // combined exception.
                errorManager.addException(ex);
                throw errorManager.asException();
            }
        }
    }

    private IOlapSchemaPermission doCreateSchemaPermissions(OlapRoleDefinitionApplyValidationContext validationContext, OlapRoleDefinition validRoleDefinition, OlapSchema schema) {
        // The role definition is pushed as the error context for the duration of creation and
        // popped in finally, so the context stack stays balanced even if the subclass throws.
        OlapRoleDefinitionErrorManager errorManager = validationContext.getErrorManager();
        errorManager.pushContext(validRoleDefinition);
        try {
            IOlapSchemaPermission schemaPermissions;
            // Full-control roles get full-control permissions directly and never reach the
            // subclass hook.
            if (validRoleDefinition.isFullControl()) {
                schemaPermissions = new OlapRoleSchemaFullControlPermissions(schema);
            } else {
                schemaPermissions = doCreateSchemaPermissionsX(validationContext, validRoleDefinition, schema);
            }
            return schemaPermissions;
        } finally {
            errorManager.popContext();
        }
    }

    /**
     * Subclass hook for roles that are not full-control. Problems can be recorded in the
     * validation context's error manager; the caller checks it right after this returns.
     */
    protected abstract IOlapSchemaPermission doCreateSchemaPermissionsX(OlapRoleDefinitionApplyValidationContext validationContext, OlapRoleDefinition validRoleDefinition, OlapSchema schema);

    @Override
    public String toString() {
        return roleDefinition.getName();
    }

}
