package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import org.jetbrains.annotations.Nullable;

/**
 * Drops the photo of a user.
 */
public class UxDeleteUserPhotoQuery extends UxAbstractUserQuery {

	@Nullable
	private final String userName;

	public UxDeleteUserPhotoQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String userName) {
		super(meta, requestId);
		this.userName = userName;
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		// A null name and an empty name both report the parameter as missing.
		if (userName == null || CdStringUtils.isEmpty(userName)) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "name"));
		}
		OlapUserDefinition user = queryContext.getAuthenticationService().getUserDefinitionByName(userName);
		// An unknown user is reported before the photo is touched.
		if (user == null) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.USER_UNKNOWN, userName));
		}
		// A null photo means the photo is removed.
		UxValidationResult errors = UxUsersHelper.saveUserPhoto(queryContext, user, null);
		if (errors != null) {
			return UxReply.validationErrors(errors);
		}
		return UxReply.actionSuccess();
	}
}
