package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxSchedulerFileQuery;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SchemasScheduleFile query.
 */
public class UxSchemasScheduleFileQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance.
	 */
	public static final UxSchemasScheduleFileQueryMeta SchemasScheduleFile = new UxSchemasScheduleFileQueryMeta();

	private UxSchemasScheduleFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SchemasScheduleFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Base admin checks plus the schema monitoring permission.
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The shared file query reads the SCHEMAS scheduler file and is paired with the
		// SaveSchemasScheduleFile meta.
		return new UxSchedulerFileQuery(this, params.getRequestId(), DorveFenSchedulerKind.SCHEMAS, UxSaveSchemasScheduleFileQueryMeta.SaveSchemasScheduleFile);
	}
}
