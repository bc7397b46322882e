package rallemex.dorvefen.ux.admin.queries.tenants;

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

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the Tenant query.
 */
public class UxTenantQueryMeta extends UxAdminQueryMeta {

	public static final UxTenantQueryMeta Tenant = new UxTenantQueryMeta();

	private UxTenantQueryMeta() {
		super(UxConsoleConstants.QueryName.Tenant);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Same gate as the other tenant queries.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String uuid = params.getStringParameter("uuid");
		return new UxTenantQuery(this, params.getRequestId(), uuid);
	}

	/**
	 * URL of this query for one tenant.
	 */
	public UxUrl createQueryUrl(String uuid) {
		return createQueryUrl().addParam("uuid", uuid);
	}

	/**
	 * The use case is titled with the tenant name, or with the UUID when there is no name. It sits
	 * under the Tenants use case and bookmarks the same URL.
	 */
	public static UxUseCase createUseCase(UxQueryContext context, String uuid, @Nullable String name) {
		UxUrl url = Tenant.createQueryUrl(uuid);
		return new UxUseCaseBuilder(context, Tenant)
				.withId(UxAdminUseCaseName.Tenant)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Tenants), name != null ? name : uuid,
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
