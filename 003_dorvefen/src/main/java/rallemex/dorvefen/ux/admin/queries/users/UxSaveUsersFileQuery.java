package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

/**
 * Replaces the user definitions by those of the edited users file.
 */
public class UxSaveUsersFileQuery extends UxAbstractUserQuery {

	private final String content;

	protected UxSaveUsersFileQuery(UxQueryMeta meta, OlapRequestId requestId, String content) {
		super(meta, requestId);
		this.content = content;
	}

	@Override
	protected UxReply doExecuteQuery(UxQueryContext queryContext) {
		// The whole file content replaces the definitions. Null means the service was refreshed
		// and the file written.
		UxValidationResult errors = UxUsersHelper.saveUsersFile(queryContext, content);
		if (errors != null) {
			return UxReply.validationErrors(errors);
		}
		return UxReply.actionSuccess();
	}
}
