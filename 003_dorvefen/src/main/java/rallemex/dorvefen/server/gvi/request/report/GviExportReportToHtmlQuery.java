/*
 * Stands for an export of a report to HTML. The base class asserts write access first; after that,
 * execution throws a RuntimeException. The report UUID, name and JSON are stored at construction.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviExportReportToHtmlQuery extends GviAbstractReportQuery {
	private final String reportUuid;
	private final String reportName;
	private final String reportJson;
		
	public GviExportReportToHtmlQuery(DataSourceParameters dsParameters, String uuid, String reportUuid, String reportName, String reportJson) {
		super(dsParameters, uuid);
		this.reportUuid = reportUuid;
		this.reportName = reportName;
		this.reportJson = reportJson;
	}
	
	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Export Report To HTML";
	}
	    
	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		// The permission check runs before doExecute, so a caller without write rights gets an
		// authorization failure rather than the runtime error.
		assertWriteAccess(perms);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		// Every call ends here with an unchecked exception, so no GviResponse is returned from
		// this query.
		throw new RuntimeException("internal error: export to HTML not supported");
	}
}
