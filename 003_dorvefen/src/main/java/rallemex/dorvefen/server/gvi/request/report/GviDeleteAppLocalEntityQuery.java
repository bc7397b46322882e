/*
 * Deletes an app-local entity of a given type from the docs repository and answers with a one-row
 * table holding an empty object. The entity can be addressed either by a simple path string or by
 * raw path segments; the string wins when it is not empty. Access is checked against write rights
 * for that entity type before any deletion runs.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviDeleteAppLocalEntityQuery extends GviAbstractReportQuery {
	private final OlapDocsAppLocalEntityType type;
	/**
	 * Raw path segments, used only when path is empty; when path is set these are ignored.
	 */
	private final String[] arr_path;
	private final String path;
	
	public GviDeleteAppLocalEntityQuery(DataSourceParameters dsParameters, String uuid, OlapDocsAppLocalEntityType type, String[] arr_path, String path) {
		super(dsParameters, uuid);
		this.type = type;
		this.arr_path = arr_path;
		this.path = path;
	}
    

	@Override
	public String getUserFriendlyTypeName() {
		// Uses the type's caption, so the display name follows the entity type passed in.
		return "GVI Delete " + type.caption();
	}

	@Override
	protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
		assertAppLocalEntityWriteAccess(perms, type, false);
	}
	
	@Override
	protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
		IOlapDocsRequestContext repContext = createRepositoryContext(queryContext);
		OlapDocsRepository repository = getDocsRepository(queryContext);
		
		// without a simple path, fall back to the raw path segments
		if (CdStringUtils.isEmpty(path))
			repository.deleteAppLocalEntity(repContext, type, OlapPath.createFromRawPath(arr_path));
		else
			repository.deleteAppLocalEntity(repContext, type, OlapPath.createFromSimplePath(path));
		
		// The table is built only after deleteAppLocalEntity returns, so a failing delete throws
		// before any response is made.
		DataTable table = new DataTable();
		// The column id and label come from the entity type, so each type gets its own column
		// name.
		table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));
			
		TableRow row = new TableRow();
		// An empty object is sent as the single cell, because there is no deleted entity data to
		// report back.
		row.addCell("{}");
			
		table.addRow(row);
		
		return new GviDataTableResponse(queryContext, dsParameters, table);
	}
}
