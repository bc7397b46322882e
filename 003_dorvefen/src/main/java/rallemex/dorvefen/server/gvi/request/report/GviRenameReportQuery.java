/*
 * Renames a report definition, optionally under a folder given by id or name, and replies with a
 * single-cell data table holding a JSON-like object about the result. The repository returns the
 * renamed report's label, which supplies the caption, id and permalink. The label's parent path is
 * then resolved against the report root, so folder fields appear only for reports inside a folder.
 * When the repository refuses because the new name is taken, the client receives a confirmation
 * table instead of an error; every other docs error is rethrown.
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
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import org.jetbrains.annotations.Nullable;

public class GviRenameReportQuery extends GviAbstractReportQuery {

  /**
   * Forwarded to renameReportDefinition together with the old and new names; the
   * REPORT_RENAME_EXISTING handling below covers the case where the repository refuses the rename.
   */
  private final boolean overwrite;
  private final String reportUuid, reportName, reportNewName;
  /**
   * Either may be null, and both are still wrapped by the OlapPath factories before they reach the
   * repository.
   */
  @Nullable
  private final String reportFolderUuid, reportFolderName;

  public GviRenameReportQuery(DataSourceParameters dsParameters, final String uuid,
      final boolean overwrite, final String reportUuid, final String reportName,
      final String reportNewName, @Nullable final String reportFolderUuid,
      @Nullable final String reportFolderName) {

    super(dsParameters, uuid);

    this.overwrite = overwrite;
    this.reportUuid = reportUuid;
    this.reportName = reportName;
    this.reportNewName = reportNewName;
    this.reportFolderUuid = reportFolderUuid;
    this.reportFolderName = reportFolderName;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Move Report";
  }

  @Override
  protected void assertAccessRights(final OlapRoleApplicationPermissions perms)
      throws OlapRoleAuthorizationException {

    assertWriteAccess(perms);
  }

  @Override
  protected GviResponse doExecute(final GviQueryContext queryContext)
      throws OlapDocsErrorException, TypeMismatchException {
    try {
      IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
      OlapDocsRepository repository = getDocsRepository(queryContext);
      // get report-label to return correct values
      OlapDocsDashboardLabel reportLabel = repository.renameReportDefinition(
          repositoryContext, overwrite,
          OlapPath.createFromUUID(reportUuid), OlapPath.createFromSimplePath(reportName),
          OlapPath.createFromSimplePath(reportNewName),
          OlapPath.createFromUUID(reportFolderUuid),
          OlapPath.createFromSimplePath(reportFolderName));

      DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

      TableRow row = new TableRow();
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      sb.append(key("reportName")).append(":").append(str(reportLabel.getLabelCaption())).append(",");
      sb.append(key("reportUuid")).append(":").append(str(reportLabel.getLabelUuid())).append(",");
      sb.append(key("reportPermaLink")).append(":").append(str(reportLabel.getPermaLink()));
      // get real parentPath to return valid parent
      OlapDocsLabelPath parentPath = reportLabel.getParentPath();
      // The label's own parent path is re-resolved from the report root data, and the folder uuid
      // and simple path in the reply come from this resolved path rather than from the requested
      // folder fields, which the locals below shadow.
      OlapDocsLabelPath parentPathFromRoot = repository.getParentPathFromReportRootData(
          repositoryContext, parentPath);
      if (parentPathFromRoot.size() > 0) {  // Note: corresponds to non root level labels
        String reportFolderUuid = parentPathFromRoot.toUUID();
        String reportFolderPath = parentPathFromRoot.toSimplePath();
        // permaLink was written without a trailing comma, so each folder entry carries its own
        // leading comma; a root-level report ends the object right after reportPermaLink.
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
      // Only this error code becomes a confirmation prompt naming the requested new name, and the
      // prompt goes out as a normal data table rather than an error.
      if (ex.isCausedBy(OlapDocsErrorCode.REPORT_RENAME_EXISTING)) {
        try {
          DataTable table = askForConfirmation(reportNewName);
          return new GviDataTableResponse(queryContext, dsParameters, table);
        }
        catch (TypeMismatchException unlikely) {
          return asError(dsParameters,
              new GviError(GviErrorCode.INTERNAL_ERROR, unlikely.getMessage()));
        }
      }
      // Any other docs error propagates to the caller unchanged.
      throw ex;
    }
  }
}
