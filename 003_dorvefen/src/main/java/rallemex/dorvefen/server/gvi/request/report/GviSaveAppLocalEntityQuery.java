/*
 * Saves an application-local entity's content into the docs repository and replies with a one-cell
 * data table. The entity is addressed either by a simple path string or by a raw path array with
 * an optional previous path. The cell is an empty JSON object when the repository returns a node,
 * and an object with a translated error message when it returns null. A null result therefore
 * becomes a normal response rather than an exception. Write access is checked for the entity type
 * in non-create mode.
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
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.utils.GviJsonWriter;
import rallemex.dorvefen.server.repository.Node;

import org.jetbrains.annotations.Nullable;

public class GviSaveAppLocalEntityQuery extends GviAbstractReportQuery {

  private final OlapDocsAppLocalEntityType type;
  @Nullable
  private final String[] prev_arr_path;
  private final String[] arr_path;
  private final String path;
  @Nullable
  private final String caption;
  private final String content;

  public GviSaveAppLocalEntityQuery(final DataSourceParameters dsParameters, final String uuid,
      final OlapDocsAppLocalEntityType type, final String[] prev_arr_path,
      final String[] arr_path, final String path, @Nullable final String caption,
      final String content) {

    super(dsParameters, uuid);

    this.type = type;
    // The incoming array must not be null because its length is read here; an empty array is
    // stored as null so that doExecute passes no previous path.
    this.prev_arr_path = prev_arr_path.length == 0 ? null : prev_arr_path;
    this.arr_path = arr_path;
    this.path = path;
    this.caption = caption;
    this.content = content;
  }

  @Override
  public String getUserFriendlyTypeName() {
    return "GVI Save " + type.caption();
  }

  @Override
  protected void assertAccessRights(final OlapRoleApplicationPermissions perms)
      throws OlapRoleAuthorizationException {

    assertAppLocalEntityWriteAccess(perms, type, false);
  }

  @Override
  protected GviResponse doExecute(final GviQueryContext queryContext)
      throws OlapDocsErrorException, TypeMismatchException {

    IOlapDocsRequestContext repContext = createRepositoryContext(queryContext);
    OlapDocsRepository repository = getDocsRepository(queryContext);
    Node imported;
    // An empty path string selects the raw array form, which is the only branch that can pass a
    // previous path. A non-empty path is parsed as a simple path, and that branch always passes
    // null as the previous path.
    if (CdStringUtils.isEmpty(path)) {
      imported = repository.saveAppLocalEntity(
          repContext, type, prev_arr_path != null ?
              OlapPath.createFromRawPath(prev_arr_path) : null,
          OlapPath.createFromRawPath(arr_path), content);
    }
    else {
      imported = repository.saveAppLocalEntity(
          repContext, type, null, OlapPath.createFromSimplePath(path), content);
    }

    DataTable table = new DataTable();
    // The column id and label come from the entity type, so each type yields its own column.
    table.addColumn(new ColumnDescription(type.id(), ValueType.TEXT, type.caption()));

    TableRow row = new TableRow();
    if (imported != null) {
      row.addCell("{}");
    }
    else {
      GviJsonWriter writer = new GviJsonWriter();
      OlapBabylonService babylon = queryContext.getBabylonService();
      writer.write("{")
          .write("error", babylon.translate("reportingAppEntityPermsError"))
          .write("}");
      row.addCell(writer.asString());
    }
    table.addRow(row);

    return new GviDataTableResponse(queryContext, dsParameters, table);
  }
}
