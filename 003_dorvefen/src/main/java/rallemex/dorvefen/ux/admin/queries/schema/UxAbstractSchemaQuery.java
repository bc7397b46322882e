package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.table.UxTableOptions;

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

  protected UxAbstractSchemaQuery(UxQueryMeta meta, OlapRequestId requestId) {
    this(meta, requestId, null);
  }

  protected UxAbstractSchemaQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxTableOptions tableOptions) {
    super(meta, requestId);
    this.tableOptions = tableOptions;
  }
}
