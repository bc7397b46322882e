/*
 * Deletes a report folder from the docs repository and then brings discussions in line for that
 * folder's UUID. The folder is located by a UUID path plus a simple-path name, after write access
 * has been asserted. The answer is a table with one TEXT column and no rows.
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

public class GviDeleteReportFolderQuery extends GviAbstractReportQuery {
	private final String reportFolderUuid;
	private final String reportFolderName;
	
	public GviDeleteReportFolderQuery(DataSourceParameters dsParameters, String uuid, String reportFolderUuid, String reportFolderName) {
		super(dsParameters, uuid);
		this.reportFolderUuid = reportFolderUuid;
		this.reportFolderName = reportFolderName;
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
		
		// The folder UUID and name are parsed into different path forms before the repository
		// call; if it throws, no discussion sync takes place.
		repository.deleteReportFolder(repositoryContext, OlapPath.createFromUUID(reportFolderUuid), OlapPath.createFromSimplePath(reportFolderName));
		// Runs only after a successful delete and gets the raw UUID string, not the OlapPath built
		// from it.
		syncDiscussions(queryContext, reportFolderUuid);
		
		DataTable table = new DataTable();
		// A column is declared but no row is added, so the client gets an empty table as the
		// success signal.
		table.addColumn(new ColumnDescription("report-folder-info", ValueType.TEXT, "Report Folder Info."));
		
		return new GviDataTableResponse(queryContext, dsParameters, table);
	}
}
