/*
 * Saves a report definition JSON, with optional layers JSON, to a report identified by UUID and
 * name. It replies with a one-row text table holding the saved report's name, path, UUID and perma
 * link, all read from the label the repository returns. The access check requires only general
 * write access. A RepositoryException from the save or from building the reply is rethrown as
 * OlapDocsErrorException, so callers see only the declared exceptions.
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
import rallemex.dorvefen.fs.OlapPathEntry;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.repository.RepositoryException;

import org.jetbrains.annotations.Nullable;

public class GviSaveReportQuery extends GviAbstractReportQuery {

    private final String reportUuid;
    private final String reportName;
    private final String reportJson;
    /**
     * May be null; it is forwarded to saveReportDefinition unchanged.
     */
    @Nullable
    private final String reportLayersJson;

    public GviSaveReportQuery(DataSourceParameters dsParameters, String uuid,
                              String reportUuid, String reportName, String reportJson,
                              @Nullable String reportLayersJson) {
        super(dsParameters, uuid);

        this.reportUuid = reportUuid;
        this.reportName = reportName;
        this.reportJson = reportJson;
        this.reportLayersJson = reportLayersJson;
    }

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Save Report";
    }

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions perms) throws OlapRoleAuthorizationException {
        assertWriteAccess(perms);
    }

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {
        IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        OlapDocsRepository repository = getDocsRepository(queryContext);

        try {
            // Unlike the snapshot and layers queries, the name becomes a one-entry path through
            // OlapPathEntry.create rather than through createFromSimplePath.
            OlapDocsDashboardLabel reportLabel = repository.saveReportDefinition(repositoryContext,
                    OlapPath.createFromUUID(this.reportUuid),
                    OlapPath.create(OlapPathEntry.create(this.reportName)), reportJson,
                    reportLayersJson);
            DataTable table = new DataTable();
            table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

            TableRow row = new TableRow();
            StringBuilder sb = new StringBuilder();

            sb.append("{");

            // These locals shadow the fields of the same names. The reply's name is regenerated
            // from the label caption by the helper, so it can differ from the name that was sent
            // in.
            String reportName = OlapDocsWebReportingHelper.generateReportName(reportLabel.getLabelCaption());
            String reportUuid = reportLabel.getLabelUuid();
            String reportPath = reportLabel.getReportPath();
            String permaLink = reportLabel.getPermaLink();

            // Keys are written in the order name, path, UUID, perma link, and only the last one
            // has no trailing comma.
            sb.append(key("reportName")).append(":").append(str(reportName)).append(",");

            sb.append(key("reportPath")).append(":").append(str(reportPath)).append(",");

            sb.append(key("reportUuid")).append(":").append(str(reportUuid)).append(",");

            sb.append(key("reportPermaLink")).append(":").append(str(permaLink));

            sb.append("}");

            row.addCell(sb.toString());
            table.addRow(row);

            return new GviDataTableResponse(queryContext, dsParameters, table);
        } catch (RepositoryException ex) {
            throw new OlapDocsErrorException(ex);
        }
    }
}
