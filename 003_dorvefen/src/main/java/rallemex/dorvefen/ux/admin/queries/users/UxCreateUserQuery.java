package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * A new (empty) user definition to edit, with the action saving it.
 */
public class UxCreateUserQuery extends UxAbstractUserQuery {

	protected UxCreateUserQuery(UxQueryMeta meta, OlapRequestId requestId) {
		super(meta, requestId);
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		IOlapAuthenticationService service = queryContext.getAuthenticationService();
		// The service revision goes into the model together with the empty definition.
		int revNumber = service.getRevisionNumber();

		// Same password choice as for an existing user: the type matching whether the service
		// needs passwords.
		boolean requiredPassword = queryContext.isUserDefinitionWithPassword();
		// The predicate accepts one type name: OPTIONAL_PASSWORD when passwords are required,
		// otherwise NOT_REQUIRED_PASSWORD.
		queryContext.setModelTypeSetupInfo(type -> (requiredPassword ? "OPTIONAL_PASSWORD" : "NOT_REQUIRED_PASSWORD").equals(type));

		UxModel model = queryContext.convertToUxModel(revNumber, new OlapUserDefinition());
		// True marks a creation, so no existing user is given.
		UxAction save = UxSaveUserQueryMeta.createAction(queryContext, true, null, null);
		return UxReply.success(new UxModelReplyPayload(model, save));
	}

	@Override
	protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
		reply.withUseCase(queryContext.getUseCase(UxAdminUseCaseName.CreateUser));
	}
}
