package rallemex.dorvefen.ux.admin.queries.dashboards;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.queries.refresh.UxRefreshQueryMeta;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

/**
 * Meta of the DashboardsTable query.
 */
public class UxDashboardsTableQueryMeta extends UxRuntimeQueryMeta {

	/**
	 * Single shared instance; the constructor is private.
	 */
	public static final UxDashboardsTableQueryMeta DashboardsTable = new UxDashboardsTableQueryMeta();

	private UxDashboardsTableQueryMeta() {
		super(UxConsoleConstants.QueryName.DashboardsTable);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Unlike the delete, restore and install metas, this one also requires a report server
		// licence.
		return super.isAuthorized(context) && context.isAdministrator() && context.isReportServerLicensed();
	}

	@Override
	public List<UxAction> createActions(UxQueryContext context) {
		// Page actions: refresh, delete all backups and install from the kit. The last two are
		// destructive and ask for OK/Cancel.
		return UxArrays.asList(new UxAction[]{
				UxRefreshQueryMeta.createAction(context),
				new UxActionBuilder(context, UxDashboardsDeleteAllBackupsQueryMeta.DashboardsDeleteAllBackups).withOkCancel().build(),
				new UxActionBuilder(context, UxDashboardsInstallVersionQueryMeta.DashboardsInstallVersion).withOkCancel().build()
		});
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Table options may be absent; the query accepts null.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxDashboardsTableQuery(this, params.getRequestId(), tableOptions);
	}
}
