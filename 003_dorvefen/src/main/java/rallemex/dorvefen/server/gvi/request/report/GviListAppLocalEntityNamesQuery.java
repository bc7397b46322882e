/*
 * Lists the application-local entities of one type from the docs repository and serializes them
 * into a single array-literal string. That string goes into the only cell of a one-row table.
 * doExecute creates the repository context, fetches the entity list, and builds the text with a
 * StringBuilder. Each entity is written as an object with arrPath, path and caption, using the
 * inherited key, str and strArr helpers. Column id and label come from the entity type. Read
 * rights are required.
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
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsAppLocalEntity;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import java.util.List;

public class GviListAppLocalEntityNamesQuery extends GviAbstractReportQuery {

    //-------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------

    public GviListAppLocalEntityNamesQuery(DataSourceParameters dsParameters,
                                           String uuid,
                                           OlapDocsAppLocalEntityType type) {
        super(dsParameters, uuid);

        this.type = type;
    }

    //-------------------------------------------------------------
    // User Friendly Name
    //-------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        // The display name uses the type's caption, between "GVI List " and " Names".
        return "GVI List " + type.caption() + " Names";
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

        // The repository returns every entity of this type for the request context. The order of
        // this list is the order written to the output.
        List<OlapDocsAppLocalEntity> entities = repository.listAppLocalEntityNames(repContext, type);

        final DataTable table = new DataTable();

        table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));

        final TableRow row = new TableRow();

        final StringBuilder sb = new StringBuilder();

        // An empty list gives the cell "[]".
        sb.append("[");

        for (int ii = 0; ii < entities.size(); ii++) {

            OlapDocsAppLocalEntity entity = entities.get(ii);

            // A comma is written before every entity except the first, so no trailing comma
            // appears. For two entities the text is "[{...},{...}]".
            if (ii > 0) {
                sb.append(",");
            }

            sb.append("{");

            // Each entity writes its array path, then its simple path, then its caption. The
            // values are encoded through strArr and str, and key produces the field names.
            sb.append(key("arrPath")).append(":").append(strArr(entity.getPath())).append(",");
            sb.append(key("path")).append(":").append(str(entity.getSimplePath())).append(",");
            // No comma follows the caption, because it is the last field before the closing brace.
            sb.append(key("caption")).append(":").append(str(entity.getCaption()));

            sb.append("}");
        }

        sb.append("]");

        // The whole array text is one cell, so the table has exactly one row however many entities
        // there are.
        row.addCell(sb.toString());

        table.addRow(row);

        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    //-------------------------------------------------------------
    // Fields
    //-------------------------------------------------------------

    private final OlapDocsAppLocalEntityType type;
}
