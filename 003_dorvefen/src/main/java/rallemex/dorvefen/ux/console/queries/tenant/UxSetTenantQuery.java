package rallemex.dorvefen.ux.console.queries.tenant;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleQuery;
import rallemex.dorvefen.ux.processor.UxServerRequestContext;

import javax.servlet.http.HttpSession;

/**
 * The tenant an administrator of no tenant works for in its session: the following requests of
 * the session act for that tenant (as a REST API request given a tenant does).
 */
public class UxSetTenantQuery extends UxConsoleQuery {

  private final String tenant;

  protected UxSetTenantQuery(UxQueryMeta meta, OlapRequestId requestId, String tenant) {
    super(meta, requestId);
    this.tenant = tenant;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    UxServerRequestContext context = queryContext.asServerRequestContext();
    // This check runs before the tenant lookup. A caller who is not a super administrator gets
    // NOT_AUTHORIZED whatever name is sent, and learns nothing about which tenants exist.
    if (!context.isSuperAdministrator()) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.NOT_AUTHORIZED, queryContext.getUserName()));
    }
    OlapTenantDefinition definition = context.getTenantManager().getTenantDefinitionByName(tenant);
    if (definition == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.TENANT_UNKNOWN, tenant));
    }
    // getSession(false) creates no session. Without one, nothing is stored and the reply is still
    // a success.
    HttpSession session = context.getRequest().getHttpRequest().getSession(false);
    if (session != null) {
      // The stored tenant takes the name as the definition holds it, not the parameter text.
      session.setAttribute(UxServerRequestContext.SESSION_TENANT, new OlapTenant(definition.getName(), definition.getDirectory()));
    }
    return UxReply.actionSuccess();
  }
}
