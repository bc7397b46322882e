package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DocsSaveFileContent query.
 */
public class UxDocsSaveFileContentQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsSaveFileContentQueryMeta DocsSaveFileContent = new UxDocsSaveFileContentQueryMeta();

	private UxDocsSaveFileContentQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsSaveFileContent);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// All three must hold: the admin check, document management and a licensed report server.
		// The other docs queries use the same rule, so saving is allowed exactly where viewing is.
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		UxDocsEntryPath path = params.getPathParameter("path");
		// Required. A missing parameter fails in parsing, not when the query runs.
		String content = params.getExistingStringParameter("content");
		return new UxDocsSaveFileContentQuery(this, params.getRequestId(), type, path, content);
	}

	/**
	 * Saves the edited content of the document at that path.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type, OlapPath path) {
		// May return null, so callers must cope with a missing save action.
		return new UxActionBuilder(context, DocsSaveFileContent)
				.withUrl(UxDocsQueryMeta.createQueryUrl(DocsSaveFileContent, type, path))
				.build();
	}
}
