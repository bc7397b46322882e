package rallemex.dorvefen.authorization.validation.common;

import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorManager;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.schemas.OlapEngineInMemorySchemaDefFactoryHelper;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.principal.OlapInternalPrincipal;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.log.OlapRequestId;

import java.util.Locale;
import java.util.UUID;

/**
 * Validation context used while applying a role to a schema: the permissions are built against
 * the schema (MDX expressions of the role evaluated with the administrator permissions).
 */
public class OlapRoleDefinitionApplyValidationContext extends OlapRoleDefinitionValidationContext {

    private final OlapEngineApplicationContext applicationContext;

    private final boolean sessionLess;

    private final OlapRolePermissions administratorPermissions;

    private final OlapRequestId requestId;

    private final OlapEngineInMemorySchemaDefFactoryHelper schemaDefFactoryHelper;

    private final OlapSchema schema;

    public OlapRoleDefinitionApplyValidationContext(OlapEngineApplicationContext applicationContext, boolean sessionLess,
                                                    OlapRolePermissions administratorPermissions, OlapRequestId requestId,
                                                    OlapRoleDefinitionErrorManager errorManager,
                                                    OlapEngineInMemorySchemaDefFactoryHelper schemaDefFactoryHelper, OlapSchema schema) {
        super(errorManager);
        this.applicationContext = applicationContext;
        this.sessionLess = sessionLess;
        this.administratorPermissions = administratorPermissions;
        this.requestId = requestId;
        this.schemaDefFactoryHelper = schemaDefFactoryHelper;
        this.schema = schema;
    }

    public OlapEngineApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public boolean isSessionLess() {
        return sessionLess;
    }

    public OlapRequestId getRequestId() {
        return requestId;
    }

    public OlapSchema getSchema() {
        return schema;
    }

    /**
     * A new (internal, administrator) request context to evaluate role expressions in; the caller
     * destroys its session once done.
     */
    public OlapEngineRequestContext createdOlapEngineContext__() {
        // An internal principal with the administrator role, so role expressions are evaluated
        // with full rights whatever role is being applied.
        final OlapPrincipal principal = new OlapInternalPrincipal("dorveFen", OlapPrincipal.ADMINISTRATOR_ROLE, Locale.ENGLISH);
        // The random UUID gives each created context its own session id, so several evaluations
        // never share a session.
        final OlapEngineSessionContext session = new OlapEngineSessionContext(applicationContext, false, "auth-" + UUID.randomUUID(), principal);
        // The request id and session-less flag of this validation are carried into the new
        // context.
        return new OlapEngineRequestContext(session, requestId, sessionLess);
    }
}
