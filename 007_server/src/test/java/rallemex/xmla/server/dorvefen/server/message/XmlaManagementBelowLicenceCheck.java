package rallemex.xmla.server.dorvefen.server.message;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.pub.authorization.OlapPermissionsException;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * XmlaQueryHandlerDispatcher.handle begun behind the licence check of the management API (the
 * server has no licence): for a management statement, the role of the user is checked as
 * XmlaQueryHandler.handle and XmlaManagementApiQueryHandler check it, then the handler runs. The
 * other queries go to the dispatcher as they are.
 */
public final class XmlaManagementBelowLicenceCheck {

	private XmlaManagementBelowLicenceCheck() {
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static XmlaResponse handle(XmlaQueryContext context, XmlaQuery query) throws OlapRoleAuthorizationException {
		// The handlers are keyed by the exact query class. A class with no entry gives null, which
		// is not a management handler, so that query goes to the dispatcher unchanged.
		final XmlaQueryHandler handler = handlers().get(query.getClass());
		if (!(handler instanceof XmlaManagementApiQueryHandler)) {
			return XmlaQueryHandlerDispatcher.handle(context, query);
		}
		final OlapPrincipal principal = context.getOlapEngineRequestContext().getSessionContext().getUser();
		final OlapRoleApplicationPermissions permissions;
		try {
			permissions = context.getRoleService().authorizeUserForApplications(principal);
		} catch (OlapPermissionsException ex) {
			// A failed permission lookup becomes the unchecked authorization error that names the
			// user.
			throw new OlapRoleAuthorizationRuntimeException("user/role [" + principal.getName() + "] is not authorized");
		}
		permissions.assertXmlaEnabled();
		permissions.assertMonitoringSchemasEnabled();
		return query.isExecutionModePrepare() ? handler.doHandleForPrepare(context, query) : handler.doHandle(context, query);
	}

	/**
	 * The handlers the dispatcher registers.
	 */
	@SuppressWarnings("rawtypes")
	private static Map<Class, XmlaQueryHandler> handlers() {
		try {
			// Reads the dispatcher's private static field by its name. If that field is renamed or
			// removed, every call here throws IllegalStateException.
			final Field field = XmlaQueryHandlerDispatcher.class.getDeclaredField("handlers");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			final Map<Class, XmlaQueryHandler> handlers = (Map<Class, XmlaQueryHandler>) field.get(null);
			return handlers;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
