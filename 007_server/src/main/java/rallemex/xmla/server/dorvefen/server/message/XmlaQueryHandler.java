/*
 * Template for handling one kind of XMLA query. The final handle method first checks that the
 * requesting user's role may use applications and has XMLA enabled. It then runs a per-request
 * authorization hook and dispatches to the prepare or normal handler that a subclass supplies.
 * Authorization failures surface as role authorization exceptions, checked or runtime.
 */
package rallemex.xmla.server.dorvefen.server.message;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.pub.authorization.OlapMaxUserExceededException;
import rallemex.dorvefen.pub.authorization.OlapMissingRoleException;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;

import org.apache.log4j.Logger;

public abstract class XmlaQueryHandler<T extends XmlaQuery> {

    public static final Logger LOGGER = OlapLoggers.XMLA_REQUEST;

    protected XmlaQueryHandler() {
    }

    public final XmlaResponse handle(XmlaQueryContext context, T request) throws OlapRoleAuthorizationException {
        OlapEngineRequestContext olapEngineRequestContext = context.getOlapEngineRequestContext();
        OlapEngineSessionContext olapEngineSessionContext = olapEngineRequestContext.getSessionContext();
        // The principal is read from the session context of the engine request, so authorization
        // follows the session's user.
        OlapPrincipal principal = olapEngineSessionContext.getUser();
        String roleName = principal.getRoleName();
        IOlapPermissionsService roleService = context.getRoleService();
        OlapRoleApplicationPermissions permissions;
        try {
            permissions = roleService.authorizeUserForApplications(principal);
        } catch (OlapMaxUserExceededException ex) {
            // Both checked failures from the permission service become runtime role authorization
            // exceptions whose message names the user, the role and the reason.
            throw new OlapRoleAuthorizationRuntimeException(
                    "user/role [" + principal.getName() + "/" + roleName + "] is not authorized (user count)"
            );
        } catch (OlapMissingRoleException ex) {
            throw new OlapRoleAuthorizationRuntimeException(
                    "user/role [" + principal.getName() + "/" + roleName + "] is not authorized (missing role)"
            );
        }
        // Runs after the permission lookup, so a role without XMLA access fails before any
        // request-specific check or handling.
        permissions.assertXmlaEnabled();

        assertRequestAuthorized(context, permissions, request);
        // Prepare mode bypasses doHandle entirely, so subclasses must implement both paths.
        if (request.isExecutionModePrepare()) return doHandleForPrepare(context, request);
        return doHandle(context, request);
    }

    /**
     * The default hook accepts every request; subclasses override it to throw for requests the
     * permissions forbid.
     */
    protected void assertRequestAuthorized(XmlaQueryContext context,
                                           OlapRoleApplicationPermissions permissions,
                                           T request) throws OlapRoleAuthorizationException {
    }

    protected abstract XmlaResponse doHandle(XmlaQueryContext context, T request);

    protected abstract XmlaResponse doHandleForPrepare(XmlaQueryContext context, T request);

}
