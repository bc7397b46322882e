/*
 * Cancels the caller's GVI requests that are still running and returns an empty data-table
 * response. doExecute gets the session id from the server request context and hands it to the
 * request status manager. It passes the session id together with the client UUID and the
 * timestamp, window id and optional widget id given to the constructor. The query is flagged for
 * the MDX console, is not monitored, and asks for no permission beyond the license check in the
 * inherited execute.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.request.request.DorveFenRequestType;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;

import org.jetbrains.annotations.Nullable;

public class GviCancelActiveRequestsQuery extends GviAbstractReportQuery {

    /**
     * The constructor fills these fields once and never changes them. They select which requests
     * to cancel, and a null widgetUid is passed on as null to the status manager.
     */
    private final long timestamp;
    private final String windowUid;
    @Nullable
    private final String widgetUid;

    public GviCancelActiveRequestsQuery(final DataSourceParameters dsParameters,
                                        final String uuid,
                                        final long timestamp,
                                        final String windowUid,
                                        @Nullable final String widgetUid
    ) {
        super(dsParameters, uuid);
        this.timestamp = timestamp;
        this.windowUid = windowUid;
        this.widgetUid = widgetUid;
    }

    @Override
    public boolean isForMdxConsole() {
        return true;
    }

    @Override
    public boolean isMonitored() {
        // This returns false, so the cancel request reports itself as not monitored.
        return false;
    }

    @Override
    public DorveFenRequestType getRequestType() {
        return DorveFenRequestType.GVI_CANCEL_ACTIVE_REQUESTS;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Cancel Active Requests";
    }

    @Override
    protected void assertAccessRights(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // No need to check anything.
    }

    @Override
    protected GviResponse doExecute(final GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        final DorveFenGviServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        final DorveFenServerSessionContext sessionContext = requestContext.getSessionContext();
        final String sessionUUID = sessionContext.getSessionId();

        final DorveFenRequestStatusManager requestStatusManager = requestContext.getRequestStatusManager();
        // The client UUID and the session id come from this query and its session, so the
        // cancellation is limited to requests that match those ids along with the given window and
        // timestamp.
        requestStatusManager.cancelGviRequests(getClientUUID(), sessionUUID, timestamp, windowUid, widgetUid);

        // A null table gives a success response that carries no rows.
        return new GviDataTableResponse(queryContext, dsParameters, null);
    }

}
