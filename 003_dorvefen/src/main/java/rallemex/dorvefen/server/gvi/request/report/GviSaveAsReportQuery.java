/*
 * Saves a report definition as a new report, optionally in a folder given by id or name and with
 * optional layers JSON. It replies with a one-cell data table describing the stored report. The
 * repository returns the saved report's label. Its caption is turned into a display name, and its
 * parent path is resolved from the report root to decide whether folder fields are included. A
 * name clash yields a confirmation table, repository exceptions are wrapped as docs errors, and
 * any other docs error is rethrown.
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
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.repository.RepositoryException;

import org.jetbrains.annotations.Nullable;

public class GviSaveAsReportQuery extends GviAbstractReportQuery {

  private final boolean overwrite;
  private final String reportName;
  @Nullable
  private final String reportFolderUuid, reportFolderName;
  /**
   * The report content is passed to the repository as is; reportLayersJson may be null and is
   * forwarded without a check.
   */
  private final String reportJson;
  @Nullable
  private final String reportLayersJson;

  public GviSaveAsReportQuery(DataSourceParameters dsParameters, final String uuid,
      final boolean overwrite, final String reportName,
      @Nullable final String reportFolderUuid, @Nullable final String reportFolderName,
      final String reportJson, @Nullable final String reportLayersJson) {

    super(dsParameters, uuid);

    this.overwrite = overwrite;
    this.reportName = reportName;
    this.reportFolderUuid = reportFolderUuid;
    this.reportFolderName = reportFolderName;
    this.reportJson = reportJson;
    this.reportLayersJson = reportLayersJson;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Save As Report";
  }

  @Override
  protected void assertAccessRights(OlapRoleApplicationPermissions perms)
      throws OlapRoleAuthorizationException {

    assertWriteAccess(perms);
  }

  @Override
  protected GviResponse doExecute(GviQueryContext queryContext)
      throws OlapDocsErrorException, TypeMismatchException {
    try {
      IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
      OlapDocsRepository repository = getDocsRepository(queryContext);
      // get report-label to return correct values
      OlapDocsDashboardLabel reportLabel = repository.saveAsReportDefinition(
          repositoryContext, overwrite,
          OlapPath.create(OlapPathEntry.create(reportName)),
          OlapPath.createFromUUID(reportFolderUuid), OlapPath.createFromSimplePath(reportFolderName),
          reportJson, reportLayersJson);

      DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

      TableRow row = new TableRow();
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      // This local shadows the reportName field for the rest of the try block. The reply carries
      // the name generated from the saved label's caption, while the catch block below still sees
      // the requested name.
      String reportName = OlapDocsWebReportingHelper.generateReportName(reportLabel.getLabelCaption());
      String reportUuid = reportLabel.getLabelUuid();
      String reportPath = reportLabel.getReportPath();
      String permaLink = reportLabel.getPermaLink();
      sb.append(key("reportName")).append(":").append(str(reportName)).append(",");
      sb.append(key("reportPath")).append(":").append(str(reportPath)).append(",");
      sb.append(key("reportUuid")).append(":").append(str(reportUuid)).append(",");
      sb.append(key("reportPermaLink")).append(":").append(str(permaLink));
      // get real parentPath to return valid parent
      OlapDocsLabelPath parentPath = reportLabel.getParentPath();
      // The folder uuid and path in the reply come from this root-resolved path, not from the
      // requested reportFolderUuid or reportFolderName, which the locals below shadow.
      OlapDocsLabelPath parentPathFromRoot = repository.getParentPathFromReportRootData(
          repositoryContext, parentPath);
      if (parentPathFromRoot.size() > 0) {  // Note: corresponds to non root level labels
        String reportFolderUuid = parentPathFromRoot.toUUID();
        String reportFolderPath = parentPathFromRoot.toSimplePath();
        // permaLink has no trailing comma, so each folder entry brings its own leading comma;
        // root-level reports end right after reportPermaLink.
        sb.append(",");
        sb.append(key("reportFolderUuid")).append(":").append(str(reportFolderUuid));
        sb.append(",");
        sb.append(key("reportFolderPath")).append(":").append(str(reportFolderPath));
      }
      sb.append("}");
      row.addCell(sb.toString());
      table.addRow(row);

      return new GviDataTableResponse(queryContext, dsParameters, table);
    }
    catch (OlapDocsErrorException ex) {
      // Only a save-as clash becomes a confirmation prompt, and the prompt names the requested
      // report name held in the field.
      if (ex.isCausedBy(OlapDocsErrorCode.REPORT_SAVE_AS_EXISTING)) {
        try {
          DataTable table = askForConfirmation(reportName);
          return new GviDataTableResponse(queryContext, dsParameters, table);
        }
        catch (TypeMismatchException unlikely) {
          return asError(dsParameters,
              new GviError(GviErrorCode.INTERNAL_ERROR, unlikely.getMessage()));
        }
      }
      throw ex;
    }
    catch (RepositoryException ex) {
      throw new OlapDocsErrorException(ex);
    }
  }
}
