package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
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

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the OfflineInfo query.
 */
public class UxOfflineInfoQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxOfflineInfoQueryMeta OfflineInfo = new UxOfflineInfoQueryMeta();

	private UxOfflineInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.OfflineInfo);
	}

	/**
	 * Offline snapshots are a licensed feature.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Both rules must hold: the base authorization and the offline cube license.
		return super.isAuthorized(context) && context.asServerRequestContext().isOfflineCubeLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String offlineSnapshot = params.getStringParameter("offlineSnapshot");
		return new UxOfflineInfoQuery(this, params.getRequestId(), offlineSnapshot);
	}

	/**
	 * URL of this query for one snapshot; createUseCase uses it for both the link and the
	 * bookmark.
	 */
	public UxUrl createQueryUrl(@Nullable String offlineSnapshot) {
		return createQueryUrl().addParam("offlineSnapshot", offlineSnapshot);
	}

	/**
	 * Use case shown under the Offlines use case. Without a name, the extra title text is empty
	 * rather than null.
	 */
	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String offlineSnapshot) {
		UxUrl url = OfflineInfo.createQueryUrl(offlineSnapshot);
		return new UxUseCaseBuilder(context, OfflineInfo)
				.withId(UxAdminUseCaseName.OfflineInfo)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Offlines), offlineSnapshot != null ? offlineSnapshot : "",
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
