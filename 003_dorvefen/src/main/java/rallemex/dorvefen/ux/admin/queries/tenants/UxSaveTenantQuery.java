package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Saves a tenant definition edited in the admin (new or existing); a new one gets its UUID here.
 */
public class UxSaveTenantQuery extends UxAdminQuery {

  @Nullable
  private final UxModel model;

  protected UxSaveTenantQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxModel model) {
    super(meta, requestId);
    this.model = model;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The model parameter can be absent from the request; report it as missing instead of
    // converting null.
    if (model == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "model"));
    }
    Object tenant = queryContext.convertToServerModel(model);
    // The converter can return any server type. Only a tenant definition can be saved here;
    // otherwise the reply names the type that was received.
    if (!(tenant instanceof OlapTenantDefinition)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_TYPE_MISMATCH, "model", model.getType(), "tenant"));
    }
    OlapTenantDefinition definition = (OlapTenantDefinition) tenant;
    // An empty UUID marks a new tenant. It gets a random UUID and keeps its name and directory.
    if (CdStringUtils.isEmpty(definition.getUUID())) {
      definition = new OlapTenantDefinition(UUID.randomUUID().toString(), definition.getName(), definition.getDirectory());
    }
    // Passing the definition's own UUID replaces the stored definition with that UUID, or adds it
    // when none has it.
    UxValidationResult errors = UxTenantsHelper.saveTenantDefinitions(queryContext, definition.getUUID(), definition);
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
