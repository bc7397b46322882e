package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SchemaSchedule query.
 */
public class UxSchemaScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	public static final UxSchemaScheduleQueryMeta SchemaSchedule = new UxSchemaScheduleQueryMeta();

	private UxSchemaScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemaSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}
}
