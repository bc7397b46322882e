package rallemex.dorvefen.ux.admin.queries.reporting.printing;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the ReportingPrintReport query.
 */
public class UxReportingPrintReportQueryMeta extends UxAdminQueryMeta {

	public static final UxReportingPrintReportQueryMeta ReportingPrintReport = new UxReportingPrintReportQueryMeta();

	private UxReportingPrintReportQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingPrintReport);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportingEnabled();
	}
}
