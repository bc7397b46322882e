package rallemex.dorvefen.ux.admin.queries.reporting.printing;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the ReportingPrintReport query.
 */
public class UxReportingPrintReportQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance; the constructor is private.
	 */
	public static final UxReportingPrintReportQueryMeta ReportingPrintReport = new UxReportingPrintReportQueryMeta();

	private UxReportingPrintReportQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingPrintReport);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Reporting must be enabled on top of the admin checks; the reporting flag is only
		// consulted once those pass.
		return super.isAuthorized(context) && perms.isReportingEnabled();
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	/**
	 * The report as the reporting prints it: its name, definition, layers and snapshot (JSON), the
	 * page size and orientation, the timeout in seconds (0: the one of the print server).
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Name, definition and snapshot are required, while layers and print options may be
		// absent.
		String reportName = params.getExistingStringParameter("reportName");
		String reportJson = params.getExistingStringParameter("reportJson");
		String reportLayersJson = params.getStringParameter("reportLayersJson");
		String reportSnapshotJson = params.getExistingStringParameter("reportSnapshotJson");
		// Without a page setting the report prints as A4 portrait.
		String pageSize = params.getStringParameter("pageSize", "A4");
		String pageOrientation = params.getStringParameter("pageOrientation", "portrait");
		// A missing timeout gives 0, which the existing note above reads as using the timeout of
		// the print server.
		int timeout = params.getIntegerParameter("timeout", 0);
		String optionsJS = params.getStringParameter("optionsJS");
		return new UxReportingPrintReportQuery(this, params.getRequestId(), new OlapDocsReportSnapshotData(reportName, reportJson, reportLayersJson,
				reportSnapshotJson), pageSize, pageOrientation, timeout, optionsJS);
	}
}
