package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.json.UxJsonUtils;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DocsSaveSharings query.
 */
public class UxDocsSaveSharingsQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsSaveSharingsQueryMeta DocsSaveSharings = new UxDocsSaveSharingsQueryMeta();

	private UxDocsSaveSharingsQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsSaveSharings);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	/**
	 * sharings: the role and the permissions (READ or WRITE) of each sharing.
	 */
	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		UxDocsEntryPath path = params.getPathParameter("path");
		Object sharings = params.getExistingParameter("sharings");
		// Gson turns each JSON object into a Map and each JSON string into a String, which is the
		// shape the query checks. Malformed text makes Gson throw JsonSyntaxException rather than
		// UxQueryParserException.
		if (sharings instanceof String text && text.startsWith("[")) {
			// sent as the JSON text of the list
			sharings = UxJsonUtils.gson().create().fromJson(text, List.class);
		}
		// Any other string, or a value that is neither a string nor a list, ends here. The error
		// names its simple class, for example String.
		if (!(sharings instanceof List<?> list)) {
			throw new UxQueryParserException(UxErrorCode.PARAM_TYPE_MISMATCH, "sharings", sharings.getClass().getSimpleName(), "list");
		}
		return new UxDocsSaveSharingsQuery(this, params.getRequestId(), type, path, list);
	}

	/**
	 * Saves the sharings of the folder at that path.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type, OlapPath path) {
		return new UxActionBuilder(context, DocsSaveSharings)
				.withUrl(UxDocsQueryMeta.createQueryUrl(DocsSaveSharings, type, path))
				.build();
	}
}
