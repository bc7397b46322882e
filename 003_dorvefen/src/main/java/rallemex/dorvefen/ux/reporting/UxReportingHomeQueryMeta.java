package rallemex.dorvefen.ux.reporting;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;

/**
 * Meta of the home page of the reporting application.
 */
public class UxReportingHomeQueryMeta extends UxConsoleQueryMeta {

	/**
	 * The only instance; the constructor is private, so no other can be created.
	 */
	public static final UxReportingHomeQueryMeta ReportingHome = new UxReportingHomeQueryMeta();

	private UxReportingHomeQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingHome);
	}

	/**
	 * Open only to users whose application permissions enable reporting.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return perms.isReportingEnabled();
	}

	/**
	 * Marks this query as the home page of the reporting application.
	 */
	@Override
	public boolean isHome() {
		return true;
	}
}
