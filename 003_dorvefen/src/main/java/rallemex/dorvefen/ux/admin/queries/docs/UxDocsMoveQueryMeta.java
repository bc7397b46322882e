package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

/**
 * Meta of the DocsMove query.
 */
public class UxDocsMoveQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsMoveQueryMeta DocsMove = new UxDocsMoveQueryMeta();

	private UxDocsMoveQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsMove);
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
		List<String> names = params.getExistingStringsParameter("names");
		// The destination is parsed like the source, from its own "pathTo" parameter. Both folders
		// share the one repository type.
		UxDocsEntryPath pathTo = params.getPathParameter("pathTo");
		return new UxDocsMoveQuery(this, params.getRequestId(), type, path, names, pathTo);
	}
}
