package rallemex.dorvefen.ux.console.queries.profile;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleQuery;

/**
 * The profile of the current user (its user definition) with the action saving it.
 */
public class UxUserProfileQuery extends UxConsoleQuery {

  public UxUserProfileQuery(UxQueryMeta meta, OlapRequestId requestId) {
    super(meta, requestId);
  }

  @Override
  protected UxReply executeQuery(UxQueryContext queryContext) {
    String userName = queryContext.getUserName();
    IOlapAuthenticationService service = queryContext.getAuthenticationService();
    // The revision is read before the user definition. A change made between the two reads leaves
    // the model tagged with the earlier number.
    int revNumber = service.getRevisionNumber();

    OlapUserDefinition user = service.getUserDefinitionByName(userName);
    if (user == null) {
      return UxReply.error(queryContext, CdError.create(UxErrorCode.USER_UNKNOWN, userName));
    }

    UxModel model = queryContext.convertToUxModel(revNumber, user);
    // The save action carries no continuation or confirmation; it posts the edited model as
    // SaveUserProfile.
    UxAction save = new UxActionBuilder(queryContext, UxSaveUserProfileQueryMeta.SaveUserProfile).build();
    return UxReply.success(new UxModelReplyPayload(model, save));
  }

  @Override
  protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
    reply.withUseCase(UxUserProfileQueryMeta.createUseCase(queryContext));
  }
}
