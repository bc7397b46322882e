/*
 * Runs one named action of one named service for an admin request. executeQuery resolves the
 * service through the GviServiceManager, then looks up the action on that service and passes the
 * service to the action's execute. An unresolved name at either step yields
 * SERVICE_ACTION_UNKNOWN. A RuntimeException thrown by the action is logged and returned as
 * ERROR_UNEXPECTED instead of propagating.
 */
package rallemex.dorvefen.ux.admin.queries.services;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.olap.service.GviServiceAction;
import rallemex.dorvefen.olap.service.manager.GviServiceManager;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

public class UxServiceActionQuery extends UxAdminQuery {
    @Nullable
    private final String serviceName;

    @Nullable
    private final String actionName;

    /**
     * Filled by executeQuery; it stays null until that runs, or when the lookup fails.
     */
    @Nullable
    private GviService service;

    @Nullable
    private GviServiceAction action;

    protected UxServiceActionQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String serviceName, @Nullable String actionName) {
        super(meta, requestId);

        this.serviceName = serviceName;
        this.actionName = actionName;
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        // An empty or null service name skips both lookups, so action stays null and the
        // unknown-action error is returned.
        if (!CdStringUtils.isEmpty(serviceName)) {
            GviServiceManager manager = queryContext.getGviServiceManager();

            service = manager.lookupService(serviceName);

            if (service != null) {
                action = service.lookupAction(actionName);
            }
        }

        if (action == null) {
            return UxReply.error(queryContext, CdError.create(UxErrorCode.SERVICE_ACTION_UNKNOWN, serviceName, actionName));
        }

        try {
            action.execute(service);

            return UxReply.actionSuccess();
        } catch (RuntimeException ex) {
            OlapLoggers.UX_REQUEST.error("[UX] service command error [" + serviceName + "] [" + actionName + "]", ex);

            return UxReply.error(queryContext, CdError.create(UxErrorCode.ERROR_UNEXPECTED, ex.getMessage()));
        }
    }
}
