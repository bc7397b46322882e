package rallemex.dorvefen.ux.console.queries.init;

import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Who the user is: name, role, tenant and whether it is an administrator.
 */
public class UxConsoleUserInfoQuery extends UxConsoleQuery {

  protected UxConsoleUserInfoQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The tenant may be null; tenantName is then sent as null.
    OlapTenant tenant = queryContext.getUserTenant();
    return UxReply.actionSuccess(new UserInfo(queryContext.getUserName(), queryContext.getUserRoleName(),
        tenant != null ? tenant.getName() : null, queryContext.isAdministrator()));
  }

  @SuppressWarnings("unused")
  static class UserInfo extends UxActionResult {
    private final String userName;
    private final String roleName;
    @Nullable
    private final String tenantName;
    private final boolean administrator;

    UserInfo(String userName, String roleName, @Nullable String tenantName, boolean administrator) {
      this.userName = userName;
      this.roleName = roleName;
      this.tenantName = tenantName;
      this.administrator = administrator;
    }
  }
}
