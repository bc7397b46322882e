package rallemex.dorvefen.ux.console.queries.profile;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.users.UxUsersHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;
import rallemex.dorvefen.ux.console.UxConsoleQuery;

import org.jetbrains.annotations.Nullable;

/**
 * Saves the profile (user definition) of the current user; the definition of another user is
 * refused.
 */
public class UxSaveUserProfileQuery extends UxConsoleQuery {

  @Nullable
  private final UxModel model;

  protected UxSaveUserProfileQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxModel model) {
    super(meta, requestId);
    this.model = model;
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // Anonymous users are refused even when the authentication service is editable.
    if (!queryContext.isAuthServiceEditable() || queryContext.isAnonymous()) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.NOT_AUTHORIZED, queryContext.getUserName()));
    }
    // The model is null when the request had no model parameter.
    if (model == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "model"));
    }
    Object user = queryContext.convertToServerModel(model);
    // A model converting to anything other than a user definition is answered with a type mismatch
    // naming the model's type.
    if (!(user instanceof OlapUserDefinition definition)) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_TYPE_MISMATCH, "model", model.getType(), "user"));
    }
    OlapUserDefinition current = queryContext.getAuthenticationService().getUserDefinitionByName(queryContext.getUserName());
    // Users are compared by UUID, not by name. A definition carrying another user's UUID is
    // refused, as is any save when the current user no longer exists.
    if (current == null || !current.getUUID().equals(definition.getUUID())) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.NOT_AUTHORIZED, queryContext.getUserName()));
    }
    // A null result means the definition was saved.
    UxValidationResult errors = UxUsersHelper.saveUserDefinition(queryContext, definition);
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
