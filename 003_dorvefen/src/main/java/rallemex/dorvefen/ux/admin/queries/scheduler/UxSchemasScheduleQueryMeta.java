package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SchemasSchedule query.
 */
public class UxSchemasScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance.
	 */
	public static final UxSchemasScheduleQueryMeta SchemasSchedule = new UxSchemasScheduleQueryMeta();

	private UxSchemasScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemasSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Base admin checks plus the schema monitoring permission.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; the query then fills in defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxSchemasScheduleQuery(this, params.getRequestId(), tableOptions);
	}
}
