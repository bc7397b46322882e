/*
 * Deletes the user definition whose UUID came with the request, by calling UxUsersHelper, and
 * answers with an action success or with the validation errors the helper returns.
 */
package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

import org.jetbrains.annotations.Nullable;

public class UxDeleteUserQuery extends UxAbstractUserQuery {

	@Nullable
	private final String uuid;

	public UxDeleteUserQuery(UxQueryMeta meta, OlapRequestId requestId, @Nullable String uuid) {
		super(meta, requestId);

		this.uuid = uuid;
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		// A null or empty UUID counts as nothing to delete and succeeds without calling the
		// helper.
		if ((uuid == null) || (CdStringUtils.isEmpty(uuid))) {
			// nothing to delete
			return UxReply.actionSuccess();
		}

		UxValidationResult error = UxUsersHelper.deleteUserDefinition(queryContext, uuid);
		// A null result from the helper means the delete went through.
		if (error != null) {
			return UxReply.validationErrors(error);
		}

		return UxReply.actionSuccess();
	}
}
