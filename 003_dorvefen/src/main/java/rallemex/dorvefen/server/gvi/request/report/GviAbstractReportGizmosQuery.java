/*
 * Handles gizmo requests (applications, dashboards and gadgets) for a data-table query endpoint.
 * Each operation turns the client's logical path into a repository path, calls the gizmos
 * repository chosen by the type argument, and wraps the result in one DataTable response. Listing
 * and search build one row per entry with type, name, path and modified columns, plus gadget meta
 * columns, and attach a breadcrumb JSON array as a table property. Get, save, move and folder
 * operations return a single text cell holding a JSON object built by hand with the key and str
 * helpers. Save, move and folder creation turn "already existing" errors into a confirmation table
 * instead of failing.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.olap.OlapEntityType;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoDefinition;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityOperation;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoGadgetMeta;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoName;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoNode;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoSaveMode;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmosRepository;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInfo;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.ux.common.json.UxJsonParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Report gizmos.
 */
public abstract class GviAbstractReportGizmosQuery extends GviAbstractReportQuery {

  /**
   * Entity type fixed at construction; trimGizmoExtension and setupGizmoNodeInfo read it, while
   * the query methods choose their repository from their own type argument, so the two should
   * agree.
   */
  protected final OlapDocsGizmoEntityType type;

  /**
   * Constructor.
   *
   * @param dsParameters
   *          the request parameters
   */
  public GviAbstractReportGizmosQuery(final DataSourceParameters dsParameters, final String uuid, OlapDocsGizmoEntityType type) {
    super(dsParameters, uuid);
    this.type = type;
  }

  /**
   *
   * @param perms
   * @param type
   */
  protected void assertGizmoReadAccess(final OlapRoleApplicationPermissions perms, final OlapDocsGizmoEntityType type) throws OlapRoleAuthorizationException {
    // Read access uses the same check for all three known types; any other enum value throws a
    // RuntimeException instead of being allowed through.
    switch (type) {
      case APPLICATION:
      case DASHBOARD:
      case GADGET:
        assertReadAccess(perms);
        break;
      default:
        throw new RuntimeException("internal error: unexpected type [" + type + "]");
    }
  }

  /**
   *
   * @param perms
   * @param type
   * @param operation
   */
  protected void assertGizmoWriteAccess(final OlapRoleApplicationPermissions perms, final OlapDocsGizmoEntityType type, final OlapDocsGizmoEntityOperation operation) throws OlapRoleAuthorizationException {
    // Write rules differ per type, and for applications and gadgets the operation decides whether
    // the permission check treats the write as creating or relocating an entry.
    switch (type) {
      case APPLICATION: {
        // For applications, saveAs, rename, move, moveFolder and createFolder count as creating an
        // entry; any other operation passes false.
        final boolean isForCreate = operation == OlapDocsGizmoEntityOperation.saveAs
                || operation == OlapDocsGizmoEntityOperation.rename
                || operation == OlapDocsGizmoEntityOperation.move
                || operation == OlapDocsGizmoEntityOperation.moveFolder
                || operation == OlapDocsGizmoEntityOperation.createFolder;
        assertAppLocalEntityWriteAccess(perms, OlapDocsAppLocalEntityType.APPLICATION, isForCreate);
        break;
      }
      case DASHBOARD:
        assertWriteAccess(perms);
        break;
      case GADGET: {
        // For gadgets only rename, move and moveFolder pass true; saveAs is not included here,
        // unlike the application case above.
        final boolean isForRename = operation == OlapDocsGizmoEntityOperation.rename
                || operation == OlapDocsGizmoEntityOperation.move
                || operation == OlapDocsGizmoEntityOperation.moveFolder;
        perms.assertReportGadgetWriterEnabled(isForRename);
        break;
      }
      default:
        // Reached for enum values other than the three handled, so adding a new type requires a
        // new case here and in assertGizmoReadAccess.
        throw new RuntimeException("internal error: unexpected type [" + type + "]");
    }
  }

  /**
   *
   * @param babylonService
   * @param repository
   * @param repositoryContext
   * @param isMyDrive
   * @param path
   * @return
   */
  public static String createBreadCrumb(final OlapBabylonService babylonService, final OlapDocsRepository repository, final IOlapDocsRequestContext repositoryContext, final boolean isMyDrive, @Nullable final OlapPath path) {
    // Builds a JSON array string with one folder object per prefix of the path; a null path yields
    // "[]".
    final StringBuilder sb = new StringBuilder();

    boolean appendComma = false;

    sb.append("[");

    if (path != null) {
      // ii runs from 1 to size inclusive, so subPath(0, ii) yields every prefix: for a
      // three-element path a/b/c the prefixes are a, a/b and a/b/c, giving up to three crumbs.
      for (int ii = 1; ii < path.size() + 1; ii++) {
        final OlapPath p = path.subPath(0, ii);
        String iName = p.getName().getName();
        final String iPath = p.toSimplePath();

        // In My Drive the first prefix is skipped, so the second prefix becomes the first emitted
        // crumb and gets the My Drive label below; this is why appendComma, not ii, decides
        // whether a separator is written.
        if (ii == 1 && isMyDrive) continue;

        final String sPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, iPath);

        // Only the top-level prefix is relabelled, and only when its logical path is the shared or
        // users root; if both checks matched, the users label would win because it is applied
        // second.
        if (ii == 1) {
          if (repository.isLogicalSharedSimplePath(repositoryContext, sPath)) iName = babylonService.translate("docsShared");
          if (repository.isLogicalUsersSimplePath(repositoryContext, sPath)) iName = babylonService.translate("docsUsers");
        }

        if (ii == 2 && isMyDrive) iName = babylonService.translate("docsMyDrive");

        if (appendComma) sb.append(",");

        // Each crumb is an object with type (the report folder short name), name and path, where
        // path is the logical form the client sends back.
        sb.append("{").append(key("type")).append(":").append(str(OlapEntityType.REPORT_FOLDER.getShortName())).append(",").append(
                key("name")).append(":").append(str(iName)).append(",").append(key("path")).append(":").append(str(sPath)).append(
                "}");
        appendComma = true;
      }
    }

    sb.append("]");

    return sb.toString();
  }

  /**
   * @param queryContext
   * @return Search Report Table as Data Table.
   * @throws OlapDocsErrorException
   * @throws TypeMismatchException
   */
  protected GviResponse searchGizmoNames(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final String path, final String pattern, final boolean folderOnly, final boolean withImage) throws OlapDocsErrorException, TypeMismatchException {
    // Every operation starts with this same sequence: request context, repository, type-specific
    // gizmos store, repository path, and the My Drive flag used later to map paths back to logical
    // form.
    final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
    final OlapDocsRepository repository = getDocsRepository(queryContext);
    final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
    final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);
    final boolean isMyDrive = repository.isLogicalMyDriveSimplePath(repositoryContext, path);

    // The result list is used in the order the repository returns it; unlike listGizmoNames, no
    // sort is applied here. The value 100 is passed straight through to the repository search.
    final List<OlapDocsGizmoName> sorted = gizmos.searchGizmoNames(repositoryContext, sPath, pattern, folderOnly, 100, withImage);

    final DataTable table = new DataTable();
    // The four base columns come first and the loop adds cells in the same order; gadget meta
    // columns follow, so their cells must be appended after these four.
    table.addColumn(new ColumnDescription("type", ValueType.TEXT, "Type"));
    table.addColumn(new ColumnDescription("name", ValueType.TEXT, "Name"));
    table.addColumn(new ColumnDescription("path", ValueType.TEXT, "Path"));
    table.addColumn(new ColumnDescription("modified", ValueType.TEXT, "Modified"));

    // Must add exactly the columns addTableRowMeta later fills, or rows and columns go out of
    // step.
    addTableColumnsMeta(table, type);

    for (final OlapDocsGizmoName gizmo: sorted) {
      final String reportPath = (gizmo).path;
      // Each result path is mapped back to logical form using the My Drive flag of the searched
      // folder, not of the individual result.
      final String sReportPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, reportPath);

      final TableRow row = new TableRow();
      row.addCell(gizmo.type);
      row.addCell(gizmo.name);
      row.addCell(sReportPath);
      // A missing modification date becomes an empty string so each row still has one cell per
      // base column.
      row.addCell(gizmo.lastModified != null ? gizmo.lastModified : "");

      addTableRowMeta(row, type, gizmo);

      // Per-entry permissions go in a row property only when present; the client must handle their
      // absence.
      if (gizmo.perms != null) {
        row.setCustomProperty("perms", gizmo.perms.name());
      }

      table.addRow(row);
    }

    // breadcrumb
    final OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
    final OlapBabylonService babylonService = requestContext.getBabylonService();

    table.setCustomProperty("breadcrumb", createBreadCrumb(babylonService, repository, repositoryContext, isMyDrive, sPath));

    return new GviDataTableResponse(queryContext, dsParameters, table);
  }

  /**
   * List Report Table as Data Table.
   *
   * @return a Data Table.
   */
  protected GviResponse listGizmoNames(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final String path, final boolean withImage) throws OlapDocsErrorException, TypeMismatchException {
    final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
    final OlapDocsRepository repository = getDocsRepository(queryContext);
    final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
    final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);
    final boolean isMyDrive = repository.isLogicalMyDriveSimplePath(repositoryContext, path);

    // The folder itself comes back with its entries as children; null children become an empty
    // list, so an empty folder yields a table with columns and breadcrumb but no rows.
    final OlapDocsGizmoName namesR = gizmos.listGizmoNames(repositoryContext, false, sPath, withImage);
    final List<OlapDocsGizmoName> names = namesR.children != null ? namesR.children : new ArrayList<>();
    // Entries are sorted explicitly before rows are built, so row order is defined by
    // OlapDocsGizmoName.sort.
    final List<OlapDocsGizmoName> sorted = OlapDocsGizmoName.sort(names);

    final DataTable table = new DataTable();

    table.addColumn(new ColumnDescription("type", ValueType.TEXT, "Type"));
    table.addColumn(new ColumnDescription("name", ValueType.TEXT, "Name"));
    table.addColumn(new ColumnDescription("path", ValueType.TEXT, "Path"));
    table.addColumn(new ColumnDescription("modified", ValueType.TEXT, "Modified"));

    addTableColumnsMeta(table, type);

    for (final OlapDocsGizmoName gizmo: sorted) {
      final TableRow row = new TableRow();
      row.addCell(gizmo.type);
      row.addCell(gizmo.name);
      // Paths are converted to logical form inline, with the folder's My Drive flag, as in
      // searchGizmoNames.
      row.addCell(repository.toLogicalSimplePath(repositoryContext, isMyDrive, gizmo.path));
      row.addCell(gizmo.lastModified != null ? gizmo.lastModified : "");

      addTableRowMeta(row, type, gizmo);

      if (gizmo.perms != null) {
        row.setCustomProperty("perms", gizmo.perms.name());
      }

      table.addRow(row);
    }

    // breadcrumb
    final OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
    final OlapBabylonService babylonService = requestContext.getBabylonService();

    table.setCustomProperty("breadcrumb", createBreadCrumb(babylonService, repository, repositoryContext, isMyDrive, sPath));

    // permissions
    if (namesR.perms != null) {
      table.setCustomProperty("perms", namesR.perms.name());
    }

    return new GviDataTableResponse(queryContext, dsParameters, table);
  }

  /**
   * Add meta data table columns.
   *
   * @param table
   * @param type
   */
  private static void addTableColumnsMeta(final DataTable table, final OlapDocsGizmoEntityType type) {
    // Only gadgets get the four extra columns; applications and dashboards keep the base four.
    if (type == OlapDocsGizmoEntityType.GADGET) {
      table.addColumn(new ColumnDescription("synopsis", ValueType.TEXT, "Synopsis"));
      table.addColumn(new ColumnDescription("schema", ValueType.TEXT, "Schema"));
      table.addColumn(new ColumnDescription("theme", ValueType.TEXT, "Theme"));
      table.addColumn(new ColumnDescription("image", ValueType.TEXT, "Image"));
    }
  }

  /**
   * Add row meta data.
   *
   * @param row
   * @param type
   * @param gizmo
   */
  private static void addTableRowMeta(final TableRow row, final OlapDocsGizmoEntityType type, final OlapDocsGizmoName gizmo) {
    // Cells are added only when both the table type is gadget and the entry carries gadget meta;
    // otherwise this adds nothing to the row.
    if (type == OlapDocsGizmoEntityType.GADGET && gizmo.meta instanceof OlapDocsGizmoGadgetMeta) {
      final OlapDocsGizmoGadgetMeta meta = ((OlapDocsGizmoGadgetMeta) gizmo.meta);

      // Null meta values become empty strings so each of the four meta columns still gets a cell.
      row.addCell(meta.synopsis != null ? meta.synopsis : "");
      row.addCell(meta.schema != null ? meta.schema : "");
      row.addCell(meta.theme != null ? meta.theme : "");
      row.addCell(meta.image != null ? meta.image : "");
    }
  }

  /**
   * Get a specific gizmo.
   *
   * @param queryContext
   * @param type
   *          the entity type
   * @param path
   *          the entity path
   * @param withAuthSchema
   *          check for schema accessibility (dashboard only)
   * @return a Data Table.
   * @throws OlapDocsErrorException
   * @throws TypeMismatchException
   */
  protected GviResponse getGizmo(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final String path, final boolean withAuthSchema) throws OlapDocsErrorException, TypeMismatchException {
    // Returns a one-column, one-row table whose single cell is a JSON object describing the gizmo,
    // named after the type constant.
    final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
    final OlapDocsRepository repository = getDocsRepository(queryContext);
    final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
    final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);
    final boolean isMyDrive = repository.isLogicalMyDriveSimplePath(repositoryContext, path);

    final OlapDocsGizmoDefinition gizmo = gizmos.getGizmo(repositoryContext, sPath);

    final DataTable table = new DataTable();
    table.addColumn(new ColumnDescription(type.name(), ValueType.TEXT, type.name()));

    final TableRow row = new TableRow();
    final StringBuilder sb = new StringBuilder();

    sb.append("{");

    final String entityName = gizmo.name.name;
    final String entityPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, gizmo.name.path);
    // When the repository gives no parent path, the folder path field is left out of the JSON
    // below.
    final String entityFolderPath = gizmo.name.parentPath != null ? repository.toLogicalSimplePath(repositoryContext, isMyDrive, gizmo.name.parentPath) : null;
    final String entityJson = gizmo.json;
    final String entityLastModified = gizmo.name.lastModified != null ? gizmo.name.lastModified : "";

    // Non-dashboard types use entity-prefixed keys, while dashboards use report-prefixed keys plus
    // an audit path and permalink.
    if (type != OlapDocsGizmoEntityType.DASHBOARD) {
      sb.append(key("entityName")).append(":").append(str(entityName)).append(",");
      sb.append(key("entityPath")).append(":").append(str(entityPath)).append(",");
      sb.append(key("entityLastModified")).append(":").append(str(entityLastModified)).append(",");

      if (gizmo.name.perms != null) {
        sb.append(key("entityPerms")).append(":").append(str(gizmo.name.perms.name())).append(",");
      }

      if (entityFolderPath != null) {
        sb.append(key("entityFolderPath")).append(":").append(str(entityFolderPath)).append(",");
      }

      // The stored JSON is appended without quoting, so it must already be a valid JSON value for
      // the cell to parse; being last, it has no trailing comma.
      sb.append(key("entityJson")).append(":").append(entityJson);
    }
    else {
      final String reportName = entityName;
      final String reportPath = entityPath;
      // The audit path is the raw repository path, unlike reportPath, which is the logical form
      // shown to the client.
      final String reportPathAudit = gizmo.name.path;
      // The permalink is a query string built by appending the repository path to a fixed
      // parameter prefix.
      final String reportPermaLink = "?ic3report=" + reportPathAudit;
      sb.append(key("reportName")).append(":").append(str(reportName)).append(",");
      sb.append(key("reportPath")).append(":").append(str(reportPath)).append(",");
      sb.append(key("reportLastModified")).append(":").append(str(entityLastModified)).append(",");

      if (gizmo.name.perms != null) {
        sb.append(key("reportPerms")).append(":").append(str(gizmo.name.perms.name())).append(",");
      }

      sb.append(key("reportPathAudit")).append(":").append(str(reportPathAudit)).append(",");
      sb.append(key("reportPermaLink")).append(":").append(str(reportPermaLink)).append(",");

      if (entityFolderPath != null) {
        sb.append(key("reportFolderPath")).append(":").append(str(entityFolderPath)).append(",");
      }

      final String reportJson = entityJson;
      // When the schema check is requested and fails, the schema name is added and reportJson
      // becomes the quoted string "schemaNotAuth" instead of the dashboard content.
      if (withAuthSchema) {
        final SchemaInfo auth = isAuthSchema(queryContext.getOlapEngineRequestContext(), reportJson);
        if (!auth.auth) {
          sb.append(key("reportSchemaName")).append(":").append(str(auth.name)).append(",");
          sb.append(key("reportJson")).append(":").append(str("schemaNotAuth"));
        }
        else {
          sb.append(key("reportJson")).append(":").append(reportJson);
        }
      }
      else {
        sb.append(key("reportJson")).append(":").append(reportJson);
      }
    }

    // Both branches end without a trailing comma because the JSON field is always written last.
    sb.append("}");

    row.addCell(sb.toString());

    table.addRow(row);

    return new GviDataTableResponse(queryContext, dsParameters, table);
  }

  /**
   * Save gizmo to the repository store.
   *
   * @param queryContext
   * @param type
   * @param mode
   * @param overwrite
   * @param path
   * @param name
   * @param content
   *
   * @return returns a DataTable.
   */
  protected GviResponse saveGizmo(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final OlapDocsGizmoSaveMode mode, final boolean overwrite, final String path, @Nullable final String name, final String content) throws OlapDocsErrorException, TypeMismatchException {
    // The name may be null and is passed through unchanged; the saved node is described by
    // setupGizmoNodeInfo.
    try {
      final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
      final OlapDocsRepository repository = getDocsRepository(queryContext);
      final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
      final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);
      final boolean isMyDrive = repository.isLogicalMyDriveSimplePath(repositoryContext, path);

      final OlapDocsGizmoNode saved = gizmos.saveGizmo(repositoryContext, mode, overwrite, sPath, name, content);

      final DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

      final TableRow row = new TableRow();
      final StringBuilder sb = setupGizmoNodeInfo(repositoryContext, repository, saved, isMyDrive);

      row.addCell(sb.toString());
      table.addRow(row);

      return new GviDataTableResponse(queryContext, dsParameters, table);
    }
    catch (final OlapDocsErrorException ex) {
      // An existing application-local entity is answered with a confirmation table so the client
      // can ask the user and retry; every other error code is rethrown.
      if (ex.isCausedBy(OlapDocsErrorCode.REPORT_APP_LOCAL_ENTITY_EXISTING)) {
        try {
          final DataTable table = askForConfirmationNG(); // ask for write confirmation
          return new GviDataTableResponse(queryContext, dsParameters, table);
        }
        catch (final TypeMismatchException unlikely) {
          // If building the confirmation table itself fails, an internal-error response is
          // returned instead of an exception.
          return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, unlikely.getMessage()));
        }
      }
      throw ex;
    }
  }

  /**
   * Move gizmo to the repository store.<br>
   *
   * @param queryContext
   * @param type
   * @param overwrite
   * @param path
   * @param nameTo
   * @param pathTo
   *
   * @return returns a DataTable.
   */
  protected GviResponse moveGizmo(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final boolean overwrite, final String path, @Nullable final String nameTo, @Nullable final String pathTo) throws OlapDocsErrorException, TypeMismatchException {
    try {
      final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
      final OlapDocsRepository repository = getDocsRepository(queryContext);
      final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
      final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);
      final boolean isMyDrive = repository.isLogicalMyDriveSimplePath(repositoryContext, path);

      final OlapDocsGizmoNode moved;
      // A target path takes precedence over a new name, so a request with both moves rather than
      // renames; with neither, an error is thrown.
      if (pathTo != null) {
        final OlapPath sPathTo = repository.fromLogicalSimplePath(repositoryContext, pathTo);
        moved = gizmos.moveGizmo(repositoryContext, overwrite, sPath, sPathTo);
      }
      else if (nameTo != null) {
        moved = gizmos.renameGizmo(repositoryContext, overwrite, sPath, nameTo);
      }
      else {
        throw new OlapDocsErrorException(OlapDocsErrorCode.UNEXPECTED_REPOSITORY_ERROR, "inconsistent move parameter");
      }

      final DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("report-info", ValueType.TEXT, "Report Info."));

      final TableRow row = new TableRow();
      final StringBuilder sb = setupGizmoNodeInfo(repositoryContext, repository, moved, isMyDrive);

      row.addCell(sb.toString());
      table.addRow(row);

      return new GviDataTableResponse(queryContext, dsParameters, table);
    }
    catch (final OlapDocsErrorException ex) {
      // Only a rename collision triggers the confirmation table here; other repository errors
      // propagate to the caller.
      if (ex.isCausedBy(OlapDocsErrorCode.REPORT_RENAME_EXISTING)) {
        try {
          final DataTable table = askForConfirmationNG(); // ask for write confirmation
          return new GviDataTableResponse(queryContext, dsParameters, table);
        }
        catch (final TypeMismatchException unlikely) {
          return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, unlikely.getMessage()));
        }
      }
      throw ex;
    }
  }

  /**
   * Delete the provided report.
   *
   * @param queryContext
   * @param path
   * @return returns OK.
   */
  protected GviResponse deleteGizmo(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final String path) throws OlapDocsErrorException {
    final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
    final OlapDocsRepository repository = getDocsRepository(queryContext);
    final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
    final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);

    // Deletion returns an empty table; errors from the repository propagate as
    // OlapDocsErrorException.
    gizmos.deleteGizmo(repositoryContext, sPath);

    return new GviDataTableResponse(queryContext, dsParameters, new DataTable());
  }

  /**
   * Trim report entity extension.
   *
   * @param name
   * @return trimmed.
   */
  private String trimGizmoExtension(final String name) {
    // Removes the extension of the constructor's type only when it is a suffix; for an extension
    // ".ext", "sales.ext" becomes "sales" and "sales" is returned unchanged.
    if (name.endsWith(type.extension)) {
      return name.substring(0, name.length() - type.extension.length());
    }
    return name;
  }

  /**
   * Build report node information in local repository.
   *
   * @param repositoryContext
   * @param repository
   * @param node
   * @param isMyDrive
   * @return
   */
  protected StringBuilder setupGizmoNodeInfo(final IOlapDocsRequestContext repositoryContext, final OlapDocsRepository repository, final OlapDocsGizmoNode node, final boolean isMyDrive) {
    final StringBuilder sb = new StringBuilder();
    sb.append("{");
    // The node path is made relative to its root before logical conversion, so the client sees
    // paths inside the repository area rather than full store paths.
    final OlapPath path = node.path.relativeTo(node.root);
    final String sPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, path.toSimplePath());

    final String name = node.name;

    // The extension is trimmed from both the logical path and the name, so clients get
    // extension-free identifiers.
    sb.append(key("path")).append(":").append(str(trimGizmoExtension(sPath))).append(",");
    sb.append(key("name")).append(":").append(str(trimGizmoExtension(name)));

    // Dashboards also get the raw relative path for audit and a permalink built from it, both with
    // the extension trimmed.
    if (type == OlapDocsGizmoEntityType.DASHBOARD) {
      final String pathAudit = path.toSimplePath();
      final String permaLink = "?ic3report=" + pathAudit;
      sb.append(",").append(key("pathAudit")).append(":").append(str(trimGizmoExtension(pathAudit)));
      sb.append(",").append(key("permaLink")).append(":").append(str(trimGizmoExtension(permaLink)));
    }

    // A node with no parent, or a parent whose logical conversion returns null, produces no
    // parentPath field.
    final OlapPath pPath = path.getParent();

    if (pPath != null) {
      final String sPPath = repository.toLogicalSimplePath(repositoryContext, isMyDrive, pPath.toSimplePath());
      if (sPPath != null) {
        sb.append(",").append(key("parentPath")).append(":").append(str(trimGizmoExtension(sPPath)));
      }
    }

    sb.append("}");
    return sb;
  }

  /**
   * @param queryContext
   * @param type
   * @param path
   * @param name
   * @return
   * @throws OlapDocsErrorException
   * @throws TypeMismatchException
   */
  protected GviResponse createGizmoFolder(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final String path, final String name) throws OlapDocsErrorException, TypeMismatchException {
    try {
      final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
      final OlapDocsRepository repository = getDocsRepository(queryContext);
      final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
      final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);
      final boolean isMyDrive = repository.isLogicalMyDriveSimplePath(repositoryContext, path);

      // The folder name becomes a single-segment path; the repository receives both the raw name
      // and this path.
      final OlapPath sName = OlapPath.createFromRawPath(new String[]{name});

      final OlapDocsGizmoNode created = gizmos.createGizmoFolder(repositoryContext, sPath, name, sName);

      final DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("folder-info", ValueType.TEXT, "Folder Info."));

      final TableRow row = new TableRow();
      final StringBuilder sb = setupGizmoNodeInfo(repositoryContext, repository, created, isMyDrive);

      row.addCell(sb.toString());
      table.addRow(row);

      return new GviDataTableResponse(queryContext, dsParameters, table);
    }
    catch (final OlapDocsErrorException ex) {
      if (ex.isCausedBy(OlapDocsErrorCode.REPORT_FOLDER_EXISTING)) {
        try {
          final DataTable table = askForConfirmationNG(); // ask for write confirmation
          return new GviDataTableResponse(queryContext, dsParameters, table);
        }
        catch (final TypeMismatchException unlikely) {
          return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, unlikely.getMessage()));
        }
      }
      throw ex;
    }
  }

  /**
   * @param queryContext
   * @param type
   * @param path
   * @param nameTo
   * @param pathTo
   * @return
   * @throws OlapDocsErrorException
   * @throws TypeMismatchException
   */
  protected GviResponse moveGizmoFolder(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final String path, @Nullable final String nameTo, @Nullable final String pathTo) throws OlapDocsErrorException, TypeMismatchException {
    try {
      final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
      final OlapDocsRepository repository = getDocsRepository(queryContext);
      final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
      final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);
      final boolean isMyDrive = repository.isLogicalMyDriveSimplePath(repositoryContext, path);

      final OlapDocsGizmoNode moved;
      if (pathTo != null) {
        final OlapPath sPathTo = repository.fromLogicalSimplePath(repositoryContext, pathTo);
        // The target path is passed before the source path here, the reverse of moveGizmo's
        // argument order.
        moved = gizmos.moveGizmoFolder(repositoryContext, sPathTo, sPath);
      }
      else {
        // Without a target path the folder is renamed, with the new name wrapped as a
        // single-segment path.
        moved = gizmos.renameGizmoFolder(repositoryContext, sPath, OlapPath.createFromRawPath(new String[]{nameTo}));
      }

      final DataTable table = new DataTable();
      table.addColumn(new ColumnDescription("folder-info", ValueType.TEXT, "Folder Info."));

      final TableRow row = new TableRow();
      final StringBuilder sb = setupGizmoNodeInfo(repositoryContext, repository, moved, isMyDrive);

      row.addCell(sb.toString());
      table.addRow(row);

      return new GviDataTableResponse(queryContext, dsParameters, table);
    }
    catch (final OlapDocsErrorException ex) {
      // Folder collisions, for both move and rename, are answered with the confirmation table.
      if (ex.isCausedBy(OlapDocsErrorCode.REPORT_FOLDER_EXISTING)) {
        try {
          final DataTable table = askForConfirmationNG(); // ask for write confirmation
          return new GviDataTableResponse(queryContext, dsParameters, table);
        }
        catch (final TypeMismatchException unlikely) {
          return asError(dsParameters, new GviError(GviErrorCode.INTERNAL_ERROR, unlikely.getMessage()));
        }
      }
      throw ex;
    }
  }

  /**
   * @param queryContext
   * @param type
   * @param path
   * @return
   * @throws OlapDocsErrorException
   */
  protected GviResponse deleteGizmoFolder(final GviQueryContext queryContext, final OlapDocsGizmoEntityType type, final String path) throws OlapDocsErrorException {
    final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
    final OlapDocsRepository repository = getDocsRepository(queryContext);
    final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);
    final OlapPath sPath = repository.fromLogicalSimplePath(repositoryContext, path);

    // Removes the folder through the gizmos store and answers with an empty table.
    gizmos.deleteGizmoFolder(repositoryContext, sPath);

    final DataTable table = new DataTable();
    return new GviDataTableResponse(queryContext, dsParameters, table);
  }

  /**
   * Check if the schema bound to the dashboard json is authorized.
   *
   * @param context
   * @param json
   * @return the schema info
   */
  protected SchemaInfo isAuthSchema(final OlapEngineRequestContext context, final String json) {
    try {
      // Parses the dashboard JSON into a generic map and reads the defaults object at the
      // report.guts.defaults path.
      final Map<String, Object> gson = new GsonBuilder().create().fromJson(json, Map.class);
      final Map<String, Object> defaults = UxJsonParserUtils.parseAsMap(gson, "report.guts.defaults");
      // Only an explicit schemaName leads to a real check: missing defaults, defaults without
      // schemaName, and parse or lookup failures (logged as a warning) all return an authorized
      // result with an empty name.
      if (defaults != null) {
        final String schemaName = UxJsonParserUtils.parseAsString(defaults, "schemaName");
        if (schemaName != null) {
          return isAuthSchemaEx(context, schemaName);
        }
      }
      else {
        return new SchemaInfo("", true); // no defaults -> authorize
      }
    }
    catch (final RuntimeException ex) {
      OlapLoggers.GVI_REQUEST.warn("[GVI] could not retrieve schema auth.", ex);
    }
    return new SchemaInfo("", true); // failed -> authorize
  }

  /**
   * Asks the engine for the schema info under the request's application and schema permissions; a
   * null result or a schema with no authorized cube yields an unauthorized result.
   */
  private SchemaInfo isAuthSchemaEx(final OlapEngineRequestContext context, final String schemaName) {
    final OlapRoleApplicationPermissions applicationPermissions = context.getApplicationPermissions();
    final IOlapSchemasPermission schemasPermissions = context.getSchemasPermissions();
    final OlapEngineComponent engine = context.getOlapEngineComponent();

    final OlapSchemaInfo info = engine.getAuthorizedSchemaInfo(context, applicationPermissions, schemasPermissions, schemaName);

    if (info == null) {
      OlapLoggers.GVI_REQUEST.info("[GVI] open report: the schema [" + schemaName + "] is not authorized");
      return new SchemaInfo(schemaName, false);
    }

    if (info.hasNoCube()) {
      OlapLoggers.GVI_REQUEST.info("[GVI] open report: the schema [" + schemaName + "] has no cube authorized");
      return new SchemaInfo(schemaName, false);
    }

    return new SchemaInfo(schemaName, true);
  }

  /**
   * Result of the dashboard schema check: the schema name (empty when no schema was checked) and
   * whether access is allowed.
   */
  static class SchemaInfo {

    final String name;
    final boolean auth;

    /**
     * Constructor.
     *
     * @param name
     * @param auth
     */
    public SchemaInfo(final String name, final boolean auth) {
      this.name = name;
      this.auth = auth;
    }
  }
}
