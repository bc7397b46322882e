package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Drops the permissions of one role created on the fly (created again at its next use); nothing
 * to do for a role not created on the fly.
 */
public class UxDeletePermsQuery extends UxAdminQuery {

  private final String roleName;

  protected UxDeletePermsQuery(UxQueryMeta meta, OlapRequestId requestId, String roleName) {
    super(meta, requestId);
    this.roleName = roleName;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    queryContext.getApplicationContext().getRolePermissionsService().deleteOnTheFlyRolePermissions(roleName);
    // The reply is a success whatever the service found to drop, so a role without on-the-fly
    // permissions is not reported as an error.
    return UxReply.actionSuccess();
  }
}
