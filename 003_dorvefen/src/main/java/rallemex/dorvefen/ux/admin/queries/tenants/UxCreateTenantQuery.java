package rallemex.dorvefen.ux.admin.queries.tenants;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * A new (empty) tenant definition to edit, with the action saving it.
 */
public class UxCreateTenantQuery extends UxAdminQuery {

  protected UxCreateTenantQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The model carries the current revision number of the tenant definitions.
    int revNumber = queryContext.getTenantManager().getRevisionNumber();
    UxModel model = queryContext.getUxModelTypeRepository().convertToUxModel(queryContext, revNumber, null, new OlapTenantDefinition());
    UxAction save = UxSaveTenantQueryMeta.createAction(queryContext, true, null);
    // The edit model and its save action are returned together in one payload.
    return UxReply.success(new UxModelReplyPayload(model, save));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.CreateTenant));
  }
}
