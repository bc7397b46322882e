package rallemex.dorvefen.ux.admin.queries.scheduler;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.server.scheduler.runtime.DorveFenSchedulerKind;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxAbstractSchedulerQueryMeta;
import rallemex.dorvefen.ux.admin.queries.scheduler.common.UxSaveSchedulerFileQuery;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the SaveSchemasScheduleFile query.
 */
public class UxSaveSchemasScheduleFileQueryMeta extends UxAbstractSchedulerQueryMeta {

	/**
	 * Single shared instance; the SchemasScheduleFile meta hands it to UxSchedulerFileQuery.
	 */
	public static final UxSaveSchemasScheduleFileQueryMeta SaveSchemasScheduleFile = new UxSaveSchemasScheduleFileQueryMeta();

	private UxSaveSchemasScheduleFileQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveSchemasScheduleFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringSchemasEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional: may be null and is passed unchanged to the import.
		Integer revNumber = params.getIntegerParameter("revNumber");
		// Required, unlike revNumber; it holds the whole edited definitions file.
		String content = params.getExistingStringParameter("content");
		return new UxSaveSchedulerFileQuery(this, params.getRequestId(), DorveFenSchedulerKind.SCHEMAS, revNumber, content);
	}
}
