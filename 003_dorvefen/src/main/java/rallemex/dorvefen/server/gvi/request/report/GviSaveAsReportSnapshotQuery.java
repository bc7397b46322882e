/*
 * Saves a master report snapshot, plus an optional list of embedded snapshots, into a report
 * folder given by UUID and name, then replies with a one-row, one-column text table describing the
 * saved report. The access check requires both general write access and snapshot write access.
 * doExecute takes the request context and repository from the query context, calls the repository
 * save, and builds a JSON-shaped object string from the returned label. The folder UUID and path
 * are added to that string only when the label's parent path, resolved against the report root
 * data, is non-empty.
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
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GviSaveAsReportSnapshotQuery extends GviAbstractReportQuery {

    /**
     * The folder UUID and folder name are turned into two separate OlapPath values, one with
     * createFromUUID and one with createFromSimplePath, and both are passed to the repository.
     */
    private final String masterReportFolderUuid;
    private final String masterReportFolderName;
    private final OlapDocsReportSnapshotData master;
    /**
     * May be null, and it is forwarded unchanged to saveAsReportSnapshotDefinition with no null
     * check in this class.
     */
    @Nullable
    private final List<OlapDocsReportSnapshotData> embedded;

    public GviSaveAsReportSnapshotQuery(DataSourceParameters dsParameters, String uuid,
                                        String masterReportFolderUuid, String masterReportFolderName,
                                        OlapDocsReportSnapshotData master,
                                        @Nullable List<OlapDocsReportSnapshotData> embedded) {
        super(dsParameters, uuid);

        this.masterReportFolderUuid = masterReportFolderUuid;
        this.masterReportFolderName = masterReportFolderName;
        this.master = master;
        this.embedded = embedded;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Save As Report Snapshot";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        // Write access is checked first, so an exception from it stops the snapshot check from
        // running.
        assertWriteAccess(perms);
        assertSnapshotsWriteAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);

        // Every report field in the reply comes from this returned label, so the save must finish
        // before the table is built; a save failure throws before any reply exists.
        OlapDocsDashboardLabel reportLabel = repository.saveAsReportSnapshotDefinition(repositoryContext,
                OlapPath.createFromUUID(masterReportFolderUuid),
                OlapPath.createFromSimplePath(masterReportFolderName),
                master, embedded);
        DataTable table = new DataTable();
        // The reply holds one TEXT column and one row, and the whole result sits in a single cell.
        table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

        TableRow row;

        row = new TableRow();
        StringBuilder sb = new StringBuilder();

        sb.append("{");

        // The name and UUID entries end with a comma, but the perma link entry does not, because
        // the folder entries after it are optional.
        sb.append(key("reportName")).append(":").append(str(reportLabel.getLabelCaption())).append(",");

        sb.append(key("reportUuid")).append(":").append(str(reportLabel.getLabelUuid())).append(",");

        sb.append(key("reportPermaLink")).append(":").append(str(reportLabel.getPermaLink()));

        OlapDocsLabelPath parentPath = reportLabel.getParentPath();
        // The label's own parent path is translated by the repository into a path from the report
        // root; the folder fields are derived from this result, not from the request's folder
        // arguments.
        OlapDocsLabelPath parentPathFromRoot = repository.getParentPathFromReportRootData(repositoryContext, parentPath);

        // When the resolved path is empty, the reply has only reportName, reportUuid and
        // reportPermaLink; otherwise it also gets reportFolderUuid and reportFolderPath, for five
        // keys in all.
        if (parentPathFromRoot.size() > 0) {
            String reportFolderUuid = parentPathFromRoot.toUUID();
            String reportFolderPath = parentPathFromRoot.toSimplePath();

            // The separating comma is written here rather than after the perma link, so that no
            // trailing comma is left when this block is skipped.
            sb.append(",");

            sb.append(key("reportFolderUuid")).append(":").append(str(reportFolderUuid));

            sb.append(",");

            sb.append(key("reportFolderPath")).append(":").append(str(reportFolderPath));
        }

        // The closing brace is appended on both branches, so the cell is always one complete
        // object.
        sb.append("}");
        row.addCell(sb.toString());

        table.addRow(row);

        return new GviDataTableResponse(queryContext, dsParameters, table);
    }
}
