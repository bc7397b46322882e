package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the CreateSchemaSchedule query.
 */
public class UxCreateSchemaScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance; the private constructor binds the query name once.
	 */
	public static final UxCreateSchemaScheduleQueryMeta CreateSchemaSchedule = new UxCreateSchemaScheduleQueryMeta();

	private UxCreateSchemaScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.CreateSchemaSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Reads nothing from the request except its id.
		return new UxCreateSchemaScheduleQuery(this, params.getRequestId());
	}
}
