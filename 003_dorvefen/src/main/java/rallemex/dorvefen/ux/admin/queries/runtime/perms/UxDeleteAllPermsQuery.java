package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Drops the permissions of every role created on the fly (created again at their next use).
 */
public class UxDeleteAllPermsQuery extends UxAdminQuery {

  protected UxDeleteAllPermsQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Only roles created on the fly are dropped; the meta has already checked monitoring of roles
    // is enabled.
    queryContext.getApplicationContext().getRolePermissionsService().deleteAllOnTheFlyRolePermissions();
    return UxReply.actionSuccess();
  }
}
