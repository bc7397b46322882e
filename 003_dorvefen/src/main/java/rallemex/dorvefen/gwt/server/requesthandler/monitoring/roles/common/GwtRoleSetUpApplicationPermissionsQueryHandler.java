/*
 * Loads the role definitions from the roles directory and applies them as application permissions,
 * open to any caller. doHandleImpl reads and unmarshals the definitions and refuses a set with no
 * version. It then asks the permissions service to set them up and to report dashboard and
 * document permissions. A runtime failure while reading, or a missing version, goes to
 * onApplyPermissionsFatalException, which reports the errors and calls setupOnStartupError. Setup
 * errors of type OlapContextualBigException go to the inherited onApplyPermissionsException. The
 * reply is an empty info, and handled failures reach the client only through the request status
 * manager.
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.roles.common;

import rallemex.common.babylon.CdLoggingBabylonService;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.gwt.base.shared.model.GwtEmptyInfo;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.server.roles.OlapRoleDefinitionXmlBeanFileRepository;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.roles.common.GwtRoleSetUpApplicationPermissionsQuery;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GwtRoleSetUpApplicationPermissionsQueryHandler extends GwtRoleAbstractQueryHandler<GwtRoleSetUpApplicationPermissionsQuery, GwtEmptyInfo> {

    @Override
    protected GwtAbstractQueryHandler.AssertProcessor createAssertRequestAuthorizedProcessor() {
        // Overrides the base monitoring roles check with an empty body, so no permission is
        // asserted for this query.
        return new GwtAbstractQueryHandler.AssertProcessor<GwtRoleSetUpApplicationPermissionsQuery>() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext, GwtRoleSetUpApplicationPermissionsQuery request, OlapRoleApplicationPermissions permissions)
                    throws OlapRoleAuthorizationException {
                // allow all
            }
        };
    }

    @Override
    protected GwtEmptyInfo doHandleImpl(DorveFenGwtServerRequestContext roleRequestContext, GwtRoleSetUpApplicationPermissionsQuery serverRequest) {
        OlapDirectoriesResolved directories = roleRequestContext.asRuntimeContext().getDirectoriesResolved();

        // Stays null when reading fails, which makes each later step skip.
        OlapRoleDefinitions roleDefinitions = null;
        try {
            File rolesDirectory = directories.getRolesDirectory();

            if (OlapLoggers.AUTHORIZATION.isInfoEnabled()) {
                OlapLoggers.AUTHORIZATION.info("[auth] roles/permissions setup : " + rolesDirectory.getAbsolutePath());
            }
            OlapRoleDefinitionXmlBeanFileRepository repository = new OlapRoleDefinitionXmlBeanFileRepository(rolesDirectory);
            roleDefinitions = repository.unmarshallExistingRoleDefinitions();
        } catch (RuntimeException ex) {
            onApplyPermissionsFatalException(roleRequestContext, ex);
        }

        if (roleDefinitions != null) {
            Integer version = roleDefinitions.getVersion();
            // A definition set without a version is taken as the old, unmigrated format and
            // handled as fatal.
            if (version == null) {
                try {
                    // The IOException is thrown and caught at once, only to hand the fatal handler
                    // an exception carrying this message; the method then returns without setup.
                    throw new IOException("roles: old format not migrated");
                } catch (IOException ex) {
                    onApplyPermissionsFatalException(roleRequestContext, ex);
                    return new GwtEmptyInfo();
                }
            }
        }

        if (roleDefinitions != null) {
            try {
                IOlapPermissionsService service = roleRequestContext.getRolePermissionsService();
                service.setupApplicationsPermissionsOnStartup(roleRequestContext.getRequestId(), roleDefinitions);
            } catch (OlapContextualBigException ex) {
                onApplyPermissionsException(roleRequestContext, ex);
            }
        }

        // Runs whenever definitions were read and versioned, whether or not the setup above
        // reported errors.
        if (roleDefinitions != null) {
            IOlapPermissionsService service = roleRequestContext.getRolePermissionsService();
            service.reportDashboardsPermissionsOnStartup(roleRequestContext.getRequestId());
            service.reportDocsPermissionsOnStartup(roleRequestContext.getRequestId());
        }


        return new GwtEmptyInfo();
    }

    private void onApplyPermissionsFatalException(DorveFenGwtServerRequestContext roleRequestContext, Exception ex) {
        OlapLoggers.AUTHORIZATION.error("[auth] roles/permissions setup error(s)");

        List<OlapContextualError> errors = new ArrayList<OlapContextualError>();
        // The fatal code leads, then an unexpected-error entry carrying the exception message,
        // which is null for exceptions created without one.
        errors.add(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.APPLICATIONS_PERMISSIONS_SETUP_FATAL_ERROR, new Serializable[0]));

        OlapLoggers.AUTHORIZATION.error("[auth] unexpected exception ", ex);
        errors.add(new OlapRoleDefinitionError(OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, new Serializable[]{ex.getMessage()}));

        for (OlapContextualError error : errors) {
            OlapLoggers.AUTHORIZATION.error("- " + error.asFullMessage(CdLoggingBabylonService.INSTANCE));
        }

        OlapLoggers.AUTHORIZATION.error("");
        OlapLoggers.AUTHORIZATION.error("[auth] roles/permissions setup : fallback to administrator role only.");
        OlapLoggers.AUTHORIZATION.error("");

        DorveFenRequestStatusManager statusManager = roleRequestContext.getRequestStatusManager();
        // Errors are reported against this request's client UUID before the service is switched to
        // its startup error state.
        statusManager.onRequestErrors(roleRequestContext.getRequestClientUUID(), errors);

        IOlapPermissionsService service = roleRequestContext.getRolePermissionsService();
        service.setupOnStartupError();
    }

}
