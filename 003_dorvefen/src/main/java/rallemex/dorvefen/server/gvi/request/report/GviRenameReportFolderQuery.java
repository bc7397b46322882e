/*
 * Renames a report folder in the docs repository and replies with a one-row, one-column data
 * table. The table's single text cell holds a JSON-like object that describes the renamed folder.
 * The base class supplies the write-access check, the repository and its request context,
 * discussion syncing, and the key and str formatting helpers. doExecute renames first, then syncs
 * discussions from the old folder id to the id of the returned node, and only then builds the
 * reply. A failed rename therefore throws before any discussion work happens.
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
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportNode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

public class GviRenameReportFolderQuery extends GviAbstractReportQuery {

  /**
   * Id of the folder before the rename; it is given to the repository as a UUID path and reused as
   * the source id for discussion syncing.
   */
  private final String fromUuid;
  private final String fromNameError;
  private final String name;

  public GviRenameReportFolderQuery(final DataSourceParameters dsParameters, final String uuid,
      final String fromUuid, final String fromNameError, final String name) {

    super(dsParameters, uuid);
    this.fromUuid = fromUuid;
    this.fromNameError = fromNameError;
    this.name = name;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Rename Report Folder";
  }

  @Override
  protected void assertAccessRights(final OlapRoleApplicationPermissions perms)
      throws OlapRoleAuthorizationException {

    assertWriteAccess(perms);
  }

  @Override
  protected GviResponse doExecute(final GviQueryContext queryContext)
      throws OlapDocsErrorException, TypeMismatchException {

    IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
    OlapDocsRepository repository = getDocsRepository(queryContext);
    OlapDocsReportNode node = repository.renameReportFolder(
        repositoryContext, OlapPath.createFromUUID(fromUuid),
        fromNameError, OlapPath.createFromSimplePath(name));
    // This runs after the rename so that the new node's uuid is known; a null result leaves the
    // discussions entry out of the reply.
    Boolean discsSynchronized = syncDiscussions(queryContext, fromUuid, node.uuid);

    DataTable table = new DataTable();
    table.addColumn(new ColumnDescription("folder-info", ValueType.TEXT, "Folder Info."));

    TableRow row = new TableRow();
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    // The comma after the discussions entry is safe because path always follows. For example,
    // Boolean true puts the discussions entry first, followed by path, name and uuid, while null
    // starts the object directly at path.
    if (discsSynchronized != null) {
      sb.append(key("discussions")).append(":").append(discsSynchronized).append(",");
    }
    sb.append(key("path")).append(":").append(str(node.path)).append(",");
    sb.append(key("name")).append(":").append(str(node.name)).append(",");
    sb.append(key("uuid")).append(":").append(str(node.uuid));
    sb.append("}");
    row.addCell(sb.toString());
    table.addRow(row);

    return new GviDataTableResponse(queryContext, dsParameters, table);
  }
}
