package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveSchemaSchedule query.
 */
public class UxSaveSchemaScheduleQueryMeta extends UxAbstractSchedulerQueryMeta {

	public static final UxSaveSchemaScheduleQueryMeta SaveSchemaSchedule = new UxSaveSchemaScheduleQueryMeta();

	private UxSaveSchemaScheduleQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveSchemaSchedule);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}
}
