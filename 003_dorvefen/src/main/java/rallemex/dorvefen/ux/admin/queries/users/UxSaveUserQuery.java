package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import org.jetbrains.annotations.Nullable;

/**
 * Saves a user definition edited in the admin (new or existing).
 */
public class UxSaveUserQuery extends UxAbstractUserQuery {

	@Nullable
	private final UxModel model;

	protected UxSaveUserQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable UxModel model) {
		super(meta, requestId);
		this.model = model;
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		// A request without a model is answered with PARAM_MISSING, and nothing is saved.
		if (model == null) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_MISSING, "model"));
		}
		// the password is read back as the User and CreateUser queries sent it
		boolean requiredPassword = queryContext.isUserDefinitionWithPassword();
		// This must be set before the conversion below. The predicate accepts OPTIONAL_PASSWORD
		// when definitions carry passwords, else NOT_REQUIRED_PASSWORD.
		queryContext.setModelTypeSetupInfo(type -> (requiredPassword ? "OPTIONAL_PASSWORD" : "NOT_REQUIRED_PASSWORD").equals(type));
		Object user = queryContext.convertToServerModel(model);
		// A converted model of any other type, or none, is answered with PARAM_TYPE_MISMATCH.
		if (!(user instanceof OlapUserDefinition)) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.PARAM_TYPE_MISMATCH, "model", model.getType(), "user"));
		}
		UxValidationResult errors = UxUsersHelper.saveUserDefinition(queryContext, (OlapUserDefinition) user);
		// Null from the helper means the service was refreshed and the file written.
		if (errors != null) {
			return UxReply.validationErrors(errors);
		}
		return UxReply.actionSuccess();
	}
}
