package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.table.UxTableOptions;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the admin queries on the schemas (lists, files, life cycle, ...).
 */
public abstract class UxAbstractSchemaQuery extends UxAdminQuery {

  /**
   * Paging, sorting and filtering asked for by the client; null for queries that answer no table.
   */
  @Nullable
  protected final UxTableOptions tableOptions;

  /**
   * For queries that answer no table; tableOptions stays null.
   */
  protected UxAbstractSchemaQuery(UxQueryMeta meta, OlapRequestId requestId) {
    this(meta, requestId, null);
  }

  protected UxAbstractSchemaQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }

  /**
   * The errors of the latest (re)load of that schema, one message a line; null when it had none.
   */
  @Nullable
  protected static String getLatestErrors(UxQueryContext context, String schemaName, @Nullable File factoryFile) {
    // Without a factory file there is nothing to look errors up for.
    if (factoryFile == null) {
      return null;
    }
    DorveFenRequestStatusManager manager = context.getRequestStatusManager();
    DorveFenRequestStatusManager.LatestErrors latestErrors = manager.getLatestErrorsForSchemaDefFactory(factoryFile);
    // No record and an empty error list both give null, so callers only test for null.
    if (latestErrors == null || latestErrors.getErrors().isEmpty()) {
      return null;
    }
    // One message a line, with no trailing newline. For example, two errors "a" and "b" give
    // "a\nb".
    return String.join("\n", latestErrors.asMessages(context.getUxBabylonService()));
  }
}
