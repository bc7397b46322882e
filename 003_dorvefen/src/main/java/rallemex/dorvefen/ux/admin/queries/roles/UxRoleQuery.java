package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinition;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.UxAdminQuery;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * Loads one role definition of the roles file by name for editing.
 */
public class UxRoleQuery extends UxAdminQuery {

  @Nullable
  private final String name;

  protected UxRoleQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String name) {
    super(meta, requestId);
    this.name = name;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Unlike UxDeleteRoleQuery, a missing or empty name is an error reply here.
    if (name == null || CdStringUtils.isEmpty(name)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "name"));
    }
    OlapRoleDefinition role = UxRolesHelper.getAllRoleDefinitions(queryContext).getRoleDefinitionByName(name);
    // An unknown name is reported as an unexpected value, carrying the name given.
    if (role == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "name", name));
    }
    // The roles file carries no revision.
    UxModel model = queryContext.getUxModelTypeRepository().convertToUxModel(queryContext, 0, null, role);
    // False with the current name marks an edit of an existing role, as against UxCreateRoleQuery.
    UxAction save = UxSaveRoleQueryMeta.createAction(queryContext, false, name);
    return UxReply.success(new UxModelReplyPayload(model, save));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    // The name may be null here; createUseCase then offers no delete action.
    reply.withUseCase(UxRoleQueryMeta.createUseCase(queryContext, name));
  }
}
