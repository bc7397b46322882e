/*
 * Loads one application-local entity from the docs repository and returns its text inside a
 * braces-wrapped string, in a single-cell table. The entity is addressed by a simple path string
 * when one is given. Otherwise it is addressed by a path array. doExecute creates a repository
 * request context, gets the repository, looks up the entity, and builds the table. The table's
 * column id and label come from the entity type. Access needs read rights.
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

public class GviGetAppLocalEntityQuery extends GviAbstractReportQuery {

    //-------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------

    public GviGetAppLocalEntityQuery(DataSourceParameters dsParameters,
                                     String uuid,
                                     OlapDocsAppLocalEntityType type,
                                     String[] path,
                                     String simplePath) {
        super(dsParameters, uuid);

        // The constructor keeps both path forms; doExecute decides which one to use.
        this.type = type;
        arr_path = path;

        // The simple path takes priority whenever it is not empty. For example, if simplePath is
        // empty, the array form arr_path is used instead.
        this.path = simplePath;
    }

    //-------------------------------------------------------------
    // User Friendly Name
    //-------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Get " + type.caption();
    }

    //-------------------------------------------------------------
    // Permissions
    //-------------------------------------------------------------

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
        assertReadAccess(permissions);
    }

    //-------------------------------------------------------------
    // Internals
    //-------------------------------------------------------------

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {

        IOlapDocsRequestContext repContext = createRepositoryContext(queryContext);

        OlapDocsRepository repository = getDocsRepository(queryContext);

        String entity;

        // Picks the path form. If path is empty, it falls back to
        // OlapPath.createFromRawPath(arr_path); otherwise it uses
        // OlapPath.createFromSimplePath(path).
        if (CdStringUtils.isEmpty(path)) {

            entity = repository.getAppLocalEntity(repContext, type, OlapPath.createFromRawPath(arr_path));
        }
        else {
            entity = repository.getAppLocalEntity(repContext, type, OlapPath.createFromSimplePath(path));
        }

        final DataTable table = new DataTable();

        // Column id and label are taken from the entity type, so each type gets its own column
        // name.
        table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));

        final TableRow row = new TableRow();

        final StringBuilder sb = new StringBuilder();

        sb.append("{");

        // When the repository returns null, nothing is added between the braces, and the cell
        // becomes "{}".
        if (entity != null) {

            // The entity text is appended as-is after the "json" key and a colon, with no quoting
            // or escaping here. The cell therefore reads "{" + key("json") + ":" + entity + "}".
            sb.append(key("json")).append(":").append(entity).append("");
        }

        sb.append("}");

        // The whole braces-wrapped string goes into one cell, so the table always has a single
        // row.
        row.addCell(sb.toString());

        table.addRow(row);

        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    //-------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------

    private final OlapDocsAppLocalEntityType type;
    private final String[] arr_path;

    private final String path;
}
