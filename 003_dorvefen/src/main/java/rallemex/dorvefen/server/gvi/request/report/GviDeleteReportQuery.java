/*
 * Deletes a report from the docs repository and then brings discussions in line for its UUID. The
 * report is found by a UUID path plus a simple-path name once write access has been asserted. The
 * client gets a table with one TEXT column and no rows.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviDeleteReportQuery extends GviAbstractReportQuery {
	private final String reportUuid;
	private final String reportName;
	
	public GviDeleteReportQuery(DataSourceParameters dsParameters, String uuid, String reportUuid, String reportName) {
		super(dsParameters, uuid);
		this.reportUuid = reportUuid;
		this.reportName = reportName;
	}
    
	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Delete Report";
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		assertWriteAccess(perms);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
		OlapDocsRepository repository = getDocsRepository(queryContext);
		
		// If deleteReport throws, the discussion sync and the response are both skipped.
		repository.deleteReport(repositoryContext, OlapPath.createFromUUID(reportUuid), OlapPath.createFromSimplePath(reportName));
		// Called with the plain UUID string after the report is gone, so discussions tied to it
		// can be updated.
		syncDiscussions(queryContext, reportUuid);
		
		DataTable table = new DataTable();
		// No row is added; the empty table with this single column is the whole reply.
		table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));
		
		return new GviDataTableResponse(queryContext, dsParameters, table);
	}
}
