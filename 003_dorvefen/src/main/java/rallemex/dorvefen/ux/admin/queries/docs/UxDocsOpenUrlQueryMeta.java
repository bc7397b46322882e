package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.UxActionContinuationKind;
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
 * Meta of the DocsOpenUrl query.
 */
public class UxDocsOpenUrlQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsOpenUrlQueryMeta DocsOpenUrl = new UxDocsOpenUrlQueryMeta();

	private UxDocsOpenUrlQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsOpenUrl);
	}

	/**
	 * Same three conditions as the other docs query metas.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		UxDocsEntryPath path = params.getPathParameter("path");
		return new UxDocsOpenUrlQuery(this, params.getRequestId(), type, path);
	}

	/**
	 * Opens the document at that path in the browser.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type, OlapPath path) {
		// The action asks for the query result. The OPEN_EXTERNAL continuation only comes back in
		// the reply, once the entry's URL has been looked up. May yield null, as annotated.
		return new UxActionBuilder(context, DocsOpenUrl)
				.withUrl(UxDocsQueryMeta.createQueryUrl(DocsOpenUrl, type, path))
				.withContinuation(UxActionContinuationKind.RESULT)
				.build();
	}
}
