/*
 * Moves an app-local entity of a given type in the documents repository and answers with a
 * one-cell table. The source and target arrive either as raw path segment arrays or as simple path
 * strings, and doExecute chooses between them; write access for the type is required. The returned
 * table has a single text column named after the type and holds one row with the text "{}".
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

public class GviMoveAppLocalEntityQuery extends GviAbstractReportQuery {
    private final OlapDocsAppLocalEntityType type;
    /**
     * Raw path segments of the source, used only when both pathFrom and pathTo are empty; pathsTo
     * plays the same role for the target.
     */
    private final String pathsFrom[];
    private final String pathFrom;
    private final String pathsTo[];
    private final String pathTo;

    public GviMoveAppLocalEntityQuery(
        DataSourceParameters dsParameters, String uuid,
        OlapDocsAppLocalEntityType type,
        String[] pathsFrom, String pathFrom, String[] pathsTo, String pathTo
    ) {
        super(dsParameters,uuid);
        this.type=type;
        this.pathsFrom=pathsFrom;
        this.pathFrom=pathFrom;
        this.pathsTo=pathsTo;
        this.pathTo=pathTo;
    }

    public String getUserFriendlyTypeName() {
        return "GVI Move " + type.caption();
    }

    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertAppLocalEntityWriteAccess(perms,type,true);
    }

    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        IOlapDocsRequestContext repContext= createRepositoryContext(queryContext);
        OlapDocsRepository repository=getDocsRepository(queryContext);
        // The array form is used only when both simple paths are empty; if just one of them is
        // set, both simple strings are still used, so the empty one goes to createFromSimplePath.
        if (CdStringUtils.isEmpty(pathFrom) && CdStringUtils.isEmpty(pathTo)){
            repository.moveAppLocalEntity(repContext,type, OlapPath.createFromRawPath(pathsFrom),OlapPath.createFromRawPath(pathsTo));
        }else{
            repository.moveAppLocalEntity(repContext,type, OlapPath.createFromSimplePath(pathFrom),OlapPath.createFromSimplePath(pathTo));
        }
        DataTable table=new DataTable();
        // Column id and label come from the type's id() and caption(), and the single "{}" cell is
        // returned once the move has completed without throwing.
        table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT,type.caption()));
        TableRow row=new TableRow();
        row.addCell("{}");
        table.addRow(row);
        return new GviDataTableResponse(queryContext, dsParameters, table);
    }
}
