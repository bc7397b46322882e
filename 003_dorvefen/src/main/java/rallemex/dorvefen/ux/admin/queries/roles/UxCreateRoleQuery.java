package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.request.log.OlapRequestId;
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
 * A new (empty) role definition to edit, with the action saving it.
 */
public class UxCreateRoleQuery extends UxAdminQuery {

  protected UxCreateRoleQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Revision 0 and null, as UxRoleQuery passes: the roles file carries no revision. The model
    // starts from an empty definition.
    UxModel model = queryContext.getUxModelTypeRepository().convertToUxModel(queryContext, 0, null, new OlapRoleDefinition());
    // True with no name marks a new role. UxRoleQuery passes false and the current name for an
    // existing one.
    UxAction save = UxSaveRoleQueryMeta.createAction(queryContext, true, null);
    return UxReply.success(new UxModelReplyPayload(model, save));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.CreateRole));
  }
}
