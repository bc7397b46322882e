package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import org.jetbrains.annotations.Nullable;

/**
 * Deletes one tenant definition, identified by its UUID (its home directory stays); nothing to do
 * without one or for an unknown one.
 */
public class UxDeleteTenantQuery extends UxAdminQuery {

  @Nullable
  private final String uuid;

  protected UxDeleteTenantQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
    super(meta, requestId);
    this.uuid = uuid;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // No UUID, an empty one or an unknown one counts as success, so a repeated delete is harmless.
    if (uuid == null || CdStringUtils.isEmpty(uuid) || queryContext.getTenantManager().getTenantDefinitionByUUID(uuid) == null) {
      return UxReply.actionSuccess();
    }
    // Saving null as the definition for this UUID removes it. A non-null result holds validation
    // errors.
    UxValidationResult errors = UxTenantsHelper.saveTenantDefinitions(queryContext, uuid, null);
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
