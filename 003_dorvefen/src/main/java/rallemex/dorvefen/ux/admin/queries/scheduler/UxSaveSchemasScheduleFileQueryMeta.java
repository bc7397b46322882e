package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the SaveSchemasScheduleFile query.
 */
public class UxSaveSchemasScheduleFileQueryMeta extends UxAbstractSchedulerQueryMeta {

	public static final UxSaveSchemasScheduleFileQueryMeta SaveSchemasScheduleFile = new UxSaveSchemasScheduleFileQueryMeta();

	private UxSaveSchemasScheduleFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveSchemasScheduleFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}
}
