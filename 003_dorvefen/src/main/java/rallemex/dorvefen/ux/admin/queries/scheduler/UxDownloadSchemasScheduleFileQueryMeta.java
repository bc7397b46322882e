package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxDownloadSchedulerFileQuery;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadSchemasScheduleFile query.
 */
public class UxDownloadSchemasScheduleFileQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance.
	 */
	public static final UxDownloadSchemasScheduleFileQueryMeta DownloadSchemasScheduleFile = new UxDownloadSchemasScheduleFileQueryMeta();

	private UxDownloadSchemasScheduleFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadSchemasScheduleFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Reuses the shared download query, pointed at the SCHEMAS scheduler file.
		return new UxDownloadSchedulerFileQuery(this, params.getRequestId(), DorveFenSchedulerKind.SCHEMAS);
	}
}
