package rallemex.dorvefen.ux.admin.queries.runtime.cache;

import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * Clears what the authentication service keeps outside (e.g. users read from a database) for the
 * tenant of the user, so it is read again.
 */
public class UxClearAuthServiceExternalDataQuery extends UxAdminQuery {

  protected UxClearAuthServiceExternalDataQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    OlapTenant tenant = queryContext.getUserTenant();
    // A user with no tenant passes null; what is cleared in that case is up to the authentication
    // service.
    queryContext.getAuthenticationService().clearExternalData(tenant != null ? tenant.getName() : null);
    return UxReply.actionSuccess();
  }
}
