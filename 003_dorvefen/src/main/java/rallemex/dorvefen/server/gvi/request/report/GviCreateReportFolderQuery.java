/*
 * Creates a report folder in the docs repository and reports the new folder back as a one-cell
 * table. The target is located by a UUID-based path plus a simple-path folder name, after write
 * access has been asserted. The node returned by createReportFolder supplies the path, name and
 * uuid that are written into a hand-built object string. That string becomes the single text cell
 * of the GviDataTableResponse.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportNode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviCreateReportFolderQuery extends GviAbstractReportQuery {
	private final String toUuid;
	/**
	 * Passed to createReportFolder unchanged, between the UUID path and the folder name; this
	 * class never reads it otherwise.
	 */
	private final String toNameError;
	private final String name;
	
	public GviCreateReportFolderQuery(DataSourceParameters dsParameters, String uuid, String toUuid, String toNameError, String name) {
		super(dsParameters, uuid);
		this.toUuid = toUuid;
		this.toNameError = toNameError;
		this.name = name;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Create Report Folder";
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		assertWriteAccess(perms);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
		OlapDocsRepository repository = getDocsRepository(queryContext);
		// toUuid is turned into a UUID-based OlapPath and name into a simple path, so each
		// argument is parsed according to its own form; the returned node is what the response
		// describes.
		OlapDocsReportNode node = repository.createReportFolder(repositoryContext, OlapPath.createFromUUID(toUuid), toNameError, OlapPath.createFromSimplePath(name));
		
		DataTable table = new DataTable();
		// The response always has exactly one TEXT column, and the client reads the folder data
		// from it.
		table.addColumn(new ColumnDescription("folder-info", ValueType.TEXT, "Folder Info."));
		
		TableRow row = new TableRow();
		StringBuilder sb = new StringBuilder();
		// Builds an object with the keys path, name and uuid, in that order, using the inherited
		// key and str helpers; only the last entry has no trailing comma, so adding a key means
		// moving the comma as well.
		sb.append("{");
			sb.append(key("path")).append(":").append(str(node.path)).append(",");
			sb.append(key("name")).append(":").append(str(node.name)).append(",");
			sb.append(key("uuid")).append(":").append(str(node.uuid));
		sb.append("}");
		// The whole object string goes into one cell, so the table holds one row with one value.
		row.addCell(sb.toString());
		table.addRow(row);
		
		return new GviDataTableResponse(queryContext, dsParameters, table);
	}
}
