/*
 * Base class for role monitoring query handlers: it sets the authorization check and wraps the
 * subclass work with error translation. Requests must pass the monitoring roles check; then
 * handleImpl, which subclasses cannot override, runs doHandleImpl through safeHandleImpl. A role
 * definition error becomes a RoleValidationExpectedServerException that holds a validation model.
 * A RoleExpectedServerException passes through unchanged, and other exceptions are not caught
 * here. onApplyPermissionsException is a helper for subclasses: it logs a contextual setup failure
 * and reports it to the request status manager instead of throwing.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.roles.common;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.common.exception.CdError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorException;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.validation.GwtValidationResult;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.roles.common.GwtRoleAbstractQuery;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.exceptions.roles.RoleExpectedServerException;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.exceptions.roles.RoleValidationExpectedServerException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.error.DorveFenServerExpectedError;
import rallemex.dorvefen.server.error.DorveFenServerExpectedErrorCode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class GwtRoleAbstractQueryHandler<REQUEST extends GwtRoleAbstractQuery<REPLY>, REPLY extends GwtInfo>
        extends GwtAbstractQueryHandler<REQUEST, REPLY> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new GwtAbstractQueryHandler.AssertProcessor<REQUEST>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, REQUEST request, OlapRoleApplicationPermissions permissions)
                    throws OlapRoleAuthorizationException {
                // A denied request is signalled by the thrown OlapRoleAuthorizationException;
                // subclasses can override this processor to loosen the check.
                permissions.assertMonitoringRolesEnabled();
            }
        };
    }

    @Override
    protected final REPLY handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext, REQUEST serverRequest) {
        return safeHandleImpl(dorveFenServerRequestContext, serverRequest);
    }

    private REPLY safeHandleImpl(DorveFenGwtServerRequestContext roleRequestContext, REQUEST serverRequest) {
        try {
            return unsafeHandleImpl(roleRequestContext, serverRequest);
        } catch (RoleExpectedServerException ex) {
            throw ex;
        } catch (OlapRoleDefinitionErrorException ex) {
            // The single error is wrapped in a one-element list, since setupValidationModel takes
            // a list of definition errors.
            GwtValidationResult validationErrors = setupValidationModel(roleRequestContext, Arrays.asList(new OlapRoleDefinitionError[]{ex.getError()}));

            OlapBabylonService babylon = roleRequestContext.getBabylonService();
            CdError error = new DorveFenServerExpectedError(DorveFenServerExpectedErrorCode.ROLE_VALIDATION_ERRORS);
            // The original exception is kept as the cause. The client receives the error's code
            // string and its message translated with the request's babylon service.
            throw new RoleValidationExpectedServerException(ex, validationErrors, error.toString(), error.asMessage(babylon));
        }
    }

    private REPLY unsafeHandleImpl(DorveFenGwtServerRequestContext roleRequestContext, REQUEST serverRequest) {
        return doHandleImpl(roleRequestContext, serverRequest);
    }

    protected abstract REPLY doHandleImpl(DorveFenGwtServerRequestContext roleRequestContext, REQUEST serverRequest);

    protected void onApplyPermissionsException(DorveFenGwtServerRequestContext roleRequestContext, OlapContextualBigException contextual) {
        OlapLoggers.AUTHORIZATION.error("[auth] roles/permissions setup error(s)");

        List<OlapContextualError> errors = new ArrayList<OlapContextualError>();
        // A generic setup error leads the list, followed by each error the exception carries, in
        // its order.
        errors.add(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.APPLICATIONS_PERMISSIONS_SETUP_ERROR, new Serializable[0]));

        for (OlapContextualError error : contextual.getErrors()) {
            errors.add(error);
        }

        for (OlapContextualError error : errors) {
            // Messages are rendered with the logging babylon service rather than the request's.
            OlapLoggers.AUTHORIZATION.error("- " +  error.asFullMessage(CdLoggingBabylonService.INSTANCE));
        }

        OlapLoggers.AUTHORIZATION.error("");
        OlapLoggers.AUTHORIZATION.error("[auth] roles/permissions Setup : several roles might be disabled.");
        OlapLoggers.AUTHORIZATION.error("");

        DorveFenRequestStatusManager statusManager = roleRequestContext.getRequestStatusManager();

        // Errors are reported against this request's client UUID. Nothing is thrown, so the caller
        // carries on after this returns.
        statusManager.onRequestErrors(roleRequestContext.getRequestClientUUID(), errors);
    }

}
