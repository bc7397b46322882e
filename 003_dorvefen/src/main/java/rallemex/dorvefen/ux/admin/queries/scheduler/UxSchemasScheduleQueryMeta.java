package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SchemasSchedule query.
 */
public class UxSchemasScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	public static final UxSchemasScheduleQueryMeta SchemasSchedule = new UxSchemasScheduleQueryMeta();

	private UxSchemasScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemasSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}
}
