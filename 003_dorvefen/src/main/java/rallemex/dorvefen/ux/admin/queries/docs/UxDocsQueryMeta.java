package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseTitle;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the Docs query.
 */
public class UxDocsQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsQueryMeta Docs = new UxDocsQueryMeta();

	private UxDocsQueryMeta() {
		super(UxConsoleConstants.QueryName.Docs);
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
		UxDocsRepositoryType type = parseType(params);
		UxDocsEntryPath path = params.getPathParameter("path");
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxDocsQuery(this, params.getRequestId(), type, path, tableOptions);
	}

	/**
	 * The repository of the docs queries: the reporting documents unless told otherwise.
	 */
	static UxDocsRepositoryType parseType(UxServerRequestParams params) throws UxQueryParserException {
		// A request without "type" reads as WEB_DOCS.
		return params.getEnumParameter(UxDocsRepositoryType.class, "type", UxDocsRepositoryType.WEB_DOCS);
	}

	/**
	 * Shorthand for the static form, with this meta.
	 */
	public UxUrl createQueryUrl(UxDocsRepositoryType type, OlapPath path) {
		return createQueryUrl(this, type, path);
	}

	/**
	 * The URL of that docs query on the entry at that path of that repository.
	 */
	static UxUrl createQueryUrl(UxAdminQueryMeta meta, UxDocsRepositoryType type, OlapPath path) {
		// Written as the enum name and the simple path, which parseType and
		// getPathParameter("path") read back. For example, the default repository gives
		// type=WEB_DOCS.
		return meta.createQueryUrl()
				.addParam("type", type.name())
				.addParam("path", path.toSimplePath());
	}

	/**
	 * The docs browser opened on that path of that repository.
	 */
	public static UxUseCase createUseCase(UxQueryContext context, UxDocsRepositoryType type, OlapPath path) {
		// The URL doubles as the bookmark in the title, so a bookmark reopens the same folder of
		// the same repository.
		UxUrl url = Docs.createQueryUrl(type, path);
		// The add action targets this folder; the sharings action takes only the repository type,
		// not the path.
		return new UxUseCaseBuilder(context, Docs)
				.withId(UxAdminUseCaseName.Docs)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Docs), path.toSimplePath(),
						UxAdminUseCaseRepository.asBookmark(url)))
				.withActions(UxArrays.asList(UxDocsAddQueryMeta.createAction(context, type, path), UxDocsAllSharingsQueryMeta.createAction(context, type)))
				.build(true);
	}

	/**
	 * An action opening the docs browser on that path; captionTag names its caption.
	 */
	@Nullable
	public static UxAction createNavigateAction(UxQueryContext context, String captionTag, UxDocsRepositoryType type, OlapPath path) {
		// May yield null, as annotated, so callers must check. The caption is translated from
		// captionTag, and OPEN_INTERNAL keeps navigation inside the console.
		UxBabylonService babylon = context.getUxBabylonService();
		return new UxActionBuilder(context, Docs)
				.withCaption(babylon.translateActionCaption(captionTag))
				.withUseCase(createUseCase(context, type, path))
				.withContinuation(UxActionContinuationKind.OPEN_INTERNAL)
				.build();
	}
}
