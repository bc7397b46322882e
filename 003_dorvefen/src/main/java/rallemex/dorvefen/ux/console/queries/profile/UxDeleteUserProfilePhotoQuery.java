package rallemex.dorvefen.ux.console.queries.profile;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.queries.users.UxUsersHelper;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;
import rallemex.dorvefen.ux.console.UxConsoleQuery;

/**
 * Drops the photo of the user of the request (when the authentication service lets the users be
 * edited).
 */
public class UxDeleteUserProfilePhotoQuery extends UxConsoleQuery {

  protected UxDeleteUserProfilePhotoQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    // The request is refused when the authentication service cannot be edited. The error names the
    // service.
    if (!queryContext.isAuthServiceEditable()) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.NOT_AUTHORIZED, queryContext.getAuthenticationService().getName()));
    }
    // The user is looked up by the request's own user name, so only the caller's photo can be
    // dropped.
    OlapUserDefinition user = queryContext.getAuthenticationService().getUserDefinitionByName(queryContext.getUserName());
    if (user == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.USER_UNKNOWN, queryContext.getUserName()));
    }
    // A null photo drops the current one. A null result means the save passed validation.
    UxValidationResult errors = UxUsersHelper.saveUserPhoto(queryContext, user, null);
    if (errors != null) {
      return UxReply.validationErrors(errors);
    }
    return UxReply.actionSuccess();
  }
}
