/*
 * Loads one user definition by UUID for the admin form, turns it into a UX model at the
 * authentication service's revision and pairs it with a save action. A missing UUID, an unknown
 * user, or a user of another tenant in multi-tenant mode all give the same USER_UNKNOWN error. The
 * loaded user stays in a field so attachUseCase can label its use case with the user's name.
 */
package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.exception.CdError;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authentication.definition.OlapUserDefinition;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.reply.UxReply;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class UxUserQuery extends UxAbstractUserQuery {

	@Nullable
	private final String uuid;
	/**
	 * Set by doExecuteQuery; it stays null when the UUID is missing or no user is found, and
	 * attachUseCase then passes a null name.
	 */
	@Nullable
	private OlapUserDefinition user;

	public UxUserQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
		super(meta, requestId);

		this.uuid = uuid;
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		if ((uuid == null) || (CdStringUtils.isEmpty(uuid))) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.USER_UNKNOWN, new Serializable[]{""}));
		}

		IOlapAuthenticationService service = queryContext.getAuthenticationService();
		// The revision is read before the lookup, so the model carries the revision that was
		// current before the user was fetched.
		int revNumber = service.getRevisionNumber();

		user = service.getUserDefinitionByUUID(uuid);
		if (user == null) {
			return UxReply.error(queryContext, CdError.create(UxErrorCode.USER_UNKNOWN, new Serializable[]{uuid}));
		} else if (queryContext.isWithMultiTenant()) {
			OlapTenant tenant = queryContext.asRuntimeContext().getDirectoriesResolved().getTenant();
			// A user from another tenant is reported as unknown, not as a separate error; with no
			// resolved tenant the check is skipped.
			if ((tenant != null) && !tenant.getName().equals(user.getTenant())) {
				return UxReply.error(queryContext, CdError.create(UxErrorCode.USER_UNKNOWN, new Serializable[]{uuid}));
			}
		}

		boolean requiredPassword = queryContext.isUserDefinitionWithPassword();
		// Only one setup-info type is accepted: NOT_REQUIRED_PASSWORD when definitions carry no
		// password, otherwise OPTIONAL_PASSWORD.
		if (!requiredPassword) {
			queryContext.setModelTypeSetupInfo(type -> "NOT_REQUIRED_PASSWORD".equals(type));
		} else {
			queryContext.setModelTypeSetupInfo(type -> "OPTIONAL_PASSWORD".equals(type));
		}

		UxModel model = queryContext.convertToUxModel(revNumber, user);
		// The save action is built for the loaded user's UUID and name.
		UxAction save = UxSaveUserQueryMeta.createAction(queryContext, false, user.getUUID(), user.getName());

		return UxReply.success(new UxModelReplyPayload(model, save));
	}

	@Override
	protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
		reply.withUseCase(UxUserQueryMeta.createUseCase(queryContext, uuid, (user != null) ? user.getName() : null));
	}
}
