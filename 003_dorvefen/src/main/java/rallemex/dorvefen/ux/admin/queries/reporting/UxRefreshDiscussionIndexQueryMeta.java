/*
 * Singleton meta for the RefreshDiscussionIndex query: it decides who may run it, turns a request
 * into a UxRefreshDiscussionIndexQuery and builds the console action that triggers it.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxRefreshDiscussionIndexQueryMeta extends UxRuntimeQueryMeta {

	public static final UxRefreshDiscussionIndexQueryMeta RefreshDiscussionIndex = new UxRefreshDiscussionIndexQueryMeta();

	private UxRefreshDiscussionIndexQueryMeta() {
		super(UxConsoleConstants.QueryName.RefreshDiscussionIndex);
	}

	@Override
	public boolean isAuthorized(final UxQueryContext context) {
		final OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// The base check must pass, and then either administrator status or the discussions
		// administrator permission for report dashboards is enough.
		return (super.isAuthorized(context) && ((context.isAdministrator() || perms.isReportDashboardDiscussionsAdministratorEnabled())));
	}

	@Override
	public UxQuery parseQuery(final UxServerRequestParams params) throws UxQueryParserException {
		// Only the request id is read from the request; the query takes no other parameters.
		return new UxRefreshDiscussionIndexQuery(this, params.getRequestId());
	}

	@Nullable
	public static UxAction createAction(final UxQueryContext context) {
		// Unlike the reporting delete actions, this action has no confirmation caption and no
		// extra fields.
		return new UxActionBuilder(context, RefreshDiscussionIndex).build();
	}

}
