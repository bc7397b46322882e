package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseTitle;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DocsFileContent query.
 */
public class UxDocsFileContentQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsFileContentQueryMeta DocsFileContent = new UxDocsFileContentQueryMeta();

	private UxDocsFileContentQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsFileContent);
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
		return new UxDocsFileContentQuery(this, params.getRequestId(), type, path);
	}

	/**
	 * The content of the document at that path, to edit.
	 */
	public static UxUseCase createUseCase(UxQueryContext context, UxDocsRepositoryType type, OlapPath path) {
		// The URL is built once and serves both as the use case URL and as its bookmark. Reopening
		// the bookmark therefore runs this query on the same type and path.
		UxUrl url = UxDocsQueryMeta.createQueryUrl(DocsFileContent, type, path);
		// The title hangs under the Docs browser use case, with the document path as the extra
		// part.
		return new UxUseCaseBuilder(context, DocsFileContent)
				.withId(UxAdminUseCaseName.DocsFileContent)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Docs), path.toSimplePath(),
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
