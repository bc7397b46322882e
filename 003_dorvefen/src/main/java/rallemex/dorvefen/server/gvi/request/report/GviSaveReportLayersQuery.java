/*
 * Stores the layers JSON of a report identified by UUID and name. It replies with a one-row table
 * whose only cell is an empty object. The access check requires only layers write access, not
 * general write access. The reply carries no data, so a client learns only that the save returned
 * without an exception.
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
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviSaveReportLayersQuery extends GviAbstractReportQuery {

    private final String reportUuid;
    private final String reportName;
    /**
     * Kept as raw text and passed to the repository without any parsing or validation in this
     * class.
     */
    private final String reportLayersJson;

    public GviSaveReportLayersQuery(DataSourceParameters dsParameters,
                                    String uuid,
                                    String reportUuid,
                                    String reportName,
                                    String reportLayersJson) {
        super(dsParameters, uuid);

        this.reportUuid = reportUuid;
        this.reportName = reportName;
        this.reportLayersJson = reportLayersJson;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Save Report Layers";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertLayersWriteAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);

        // The report UUID and name are turned into separate OlapPath values, in the same way as in
        // the snapshot save query.
        repository.saveReportLayersDefinition(repositoryContext,
                OlapPath.createFromUUID(reportUuid),
                OlapPath.createFromSimplePath(reportName),
                reportLayersJson);

        // The table is built only after the save returns, so a repository exception leaves no
        // partial reply.
        DataTable table = new DataTable();
        // The column id and label match those used by the report save queries, so clients read
        // every reply the same way.
        table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

        TableRow row;

        row = new TableRow();
        StringBuilder sb = new StringBuilder();

        // The empty object keeps the cell valid for clients that parse it, even though there is
        // nothing to report.
        sb.append("{}");

        row.addCell(sb.toString());
        table.addRow(row);

        return new GviDataTableResponse(queryContext, dsParameters, table);
    }
}
