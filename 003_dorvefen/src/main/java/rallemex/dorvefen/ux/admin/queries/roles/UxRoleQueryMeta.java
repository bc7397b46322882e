package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseTitle;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the Role query.
 */
public class UxRoleQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance, also used by createUseCase.
	 */
	public static final UxRoleQueryMeta Role = new UxRoleQueryMeta();

	private UxRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.Role);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Read as optional, so an absent name reaches UxRoleQuery, which reports it.
		String name = params.getStringParameter("name");
		return new UxRoleQuery(this, params.getRequestId(), name);
	}

	public UxUrl createQueryUrl(@Nullable String name) {
		return createQueryUrl().addParam("name", name);
	}

	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String name) {
		UxUrl url = Role.createQueryUrl(name);
		List<UxAction> actions = new ArrayList<>();
		// Delete is offered only with a name. An empty name still gets the action.
		if (name != null) {
			actions.add(UxDeleteRoleQueryMeta.createAction(context, name));
		}
		return new UxUseCaseBuilder(context, Role)
				.withId(UxAdminUseCaseName.Role)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Roles), String.valueOf(name),
						UxAdminUseCaseRepository.asBookmark(url)))
				.withActions(actions)
				.build(true);
	}
}
