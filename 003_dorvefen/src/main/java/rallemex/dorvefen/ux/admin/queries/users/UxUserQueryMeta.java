package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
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
 * Meta of the User query.
 */
public class UxUserQueryMeta extends UxAdminQueryMeta {

	/**
	 * The single instance of this query meta, also used to build the User use case.
	 */
	public static final UxUserQueryMeta User = new UxUserQueryMeta();

	private UxUserQueryMeta() {
		super(UxConsoleConstants.QueryName.User);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Besides the checks of the admin meta, the role must allow monitoring users.
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String uuid = params.getStringParameter("uuid");
		return new UxUserQuery(this, params.getRequestId(), uuid);
	}

	/**
	 * A null uuid is passed to addParam as it is.
	 */
	public UxUrl createQueryUrl(@Nullable String uuid) {
		return createQueryUrl().addParam("uuid", uuid);
	}

	/**
	 * The use case is titled under the Users use case, with its URL as the bookmark. Without a
	 * name the title falls back to the uuid, and String.valueOf turns a null uuid into "null".
	 */
	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String uuid, @Nullable String name) {
		UxUrl url = User.createQueryUrl(uuid);
		return new UxUseCaseBuilder(context, User)
				.withId(UxAdminUseCaseName.User)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Users), name != null ? name : String.valueOf(uuid),
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
