package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DeleteSchemaSchedule query.
 */
public class UxDeleteSchemaScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance, bound to the DeleteSchemaSchedule name.
	 */
	public static final UxDeleteSchemaScheduleQueryMeta DeleteSchemaSchedule = new UxDeleteSchemaScheduleQueryMeta();

	private UxDeleteSchemaScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteSchemaSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional at parse time; an absent uuid reaches the query, which then does nothing.
		String uuid = params.getStringParameter("uuid");
		return new UxDeleteSchemaScheduleQuery(this, params.getRequestId(), uuid);
	}
}
