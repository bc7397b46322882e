/*
 * Copies an app-local entity of a given type from one repository location to another and answers
 * with a placeholder row. The source and target can be given either as raw path arrays or as
 * simple path strings. doExecute picks the array form only when both strings are empty. Access is
 * checked with the writer check for the type, with the create flag set. The response table has one
 * column named after the type and a single cell holding {}.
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

import org.jetbrains.annotations.Nullable;

public class GviCopyAppLocalEntityQuery extends GviAbstractReportQuery {

    private final OlapDocsAppLocalEntityType type;
    /**
     * Each location has two forms: a raw segment array and a simple path string. Which pair is
     * used depends on the string forms, as chosen in doExecute.
     */
    private final String[] arr_pathFrom;
    private final String pathFrom;
    private final String[] arr_pathTo;
    private final String pathTo;
    @Nullable
    private final String caption;

    public GviCopyAppLocalEntityQuery(final DataSourceParameters dsParameters,
                                      final String uuid,
                                      final OlapDocsAppLocalEntityType type,
                                      final String[] arr_pathFrom,
                                      final String pathFrom,
                                      final String[] arr_pathTo,
                                      final String pathTo,
                                      @Nullable final String caption) {
        super(dsParameters, uuid);
        this.type = type;
        this.arr_pathFrom = arr_pathFrom;
        this.pathFrom = pathFrom;
        this.arr_pathTo = arr_pathTo;
        this.pathTo = pathTo;
        this.caption = caption;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Copy " + type.caption();
    }

    @Override
    protected void assertAccessRights(final OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // This uses the write check with isForCreate set to true, not
        // assertAppLocalEntityCreateAccess. For APPLICATION, the check is therefore the writer
        // check in its create mode.
        assertAppLocalEntityWriteAccess(perms, type, true);
    }

    @Override
    protected GviResponse doExecute(final GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        final IOlapDocsRequestContext repContext = createRepositoryContext(queryContext);
        final OlapDocsRepository repository = getDocsRepository(queryContext);

        // The raw arrays are used only when both strings are empty. If just one string is empty,
        // the else branch still parses both strings as simple paths.
        if (CdStringUtils.isEmpty(pathFrom) && CdStringUtils.isEmpty(pathTo)) {
            repository.copyAppLocalEntity(repContext, type,
                    OlapPath.createFromRawPath(arr_pathFrom),
                    OlapPath.createFromRawPath(arr_pathTo));
        } else {
            repository.copyAppLocalEntity(repContext, type,
                    OlapPath.createFromSimplePath(pathFrom),
                    OlapPath.createFromSimplePath(pathTo));
        }

        final DataTable table = new DataTable();
        // The table content does not depend on the copy. Once copyAppLocalEntity returns without
        // throwing, the client gets one row whose cell is the empty object {}.
        table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));

        final TableRow row = new TableRow();
        row.addCell("{}");

        table.addRow(row);
        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

}
