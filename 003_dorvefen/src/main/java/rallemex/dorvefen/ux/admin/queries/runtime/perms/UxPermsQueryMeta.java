package rallemex.dorvefen.ux.admin.queries.runtime.perms;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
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
 * Meta of the Perms query.
 */
public class UxPermsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxPermsQueryMeta Perms = new UxPermsQueryMeta();

	private UxPermsQueryMeta() {
		super(UxConsoleConstants.QueryName.Perms);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Same rule as DeletePerms: monitoring roles must be enabled on top of the runtime meta
		// check.
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null; UxPermsQuery answers a null or empty name with PARAM_MISSING rather than
		// failing here.
		String roleName = params.getStringParameter("roleName");
		return new UxPermsQuery(this, params.getRequestId(), roleName);
	}

	public UxUrl createQueryUrl(@Nullable String roleName) {
		return createQueryUrl().addParam("roleName", roleName);
	}

	/**
	 * The permissions of that role, below the list of the permissions in use.
	 */
	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String roleName) {
		// Built once, so the use case URL and the bookmark of its extra title are the same URL.
		UxUrl url = Perms.createQueryUrl(roleName);
		// String.valueOf turns a null role name into the text "null" for the title instead of
		// failing.
		return new UxUseCaseBuilder(context, Perms)
				.withId(UxAdminUseCaseName.Perms)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Perms), String.valueOf(roleName),
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
