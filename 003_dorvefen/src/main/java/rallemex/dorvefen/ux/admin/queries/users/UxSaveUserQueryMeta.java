package rallemex.dorvefen.ux.admin.queries.users;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SaveUser query.
 */
public class UxSaveUserQueryMeta extends UxAdminQueryMeta {

	/**
	 * The single instance of this query meta, which also builds the SaveUser action below.
	 */
	public static final UxSaveUserQueryMeta SaveUser = new UxSaveUserQueryMeta();

	private UxSaveUserQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveUser);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Besides the checks of the admin meta, the role must allow monitoring users.
		return super.isAuthorized(context) && perms.isMonitoringUsersEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The model may be absent; the query then answers with an error instead of failing the
		// parse.
		UxModel model = params.getModelParameter("model");
		return new UxSaveUserQuery(this, params.getRequestId(), model);
	}

	/**
	 * The action that sends the edited user back; create tells a new user from an existing one.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, boolean create, @Nullable String uuid, @Nullable String name) {
		UxBabylonService babylon = context.getUxBabylonService();
		// A new user has no uuid yet, so only an existing one carries it in the URL. The caption
		// key differs the same way.
		UxUrl url = create ? SaveUser.createQueryUrl() : SaveUser.createQueryUrl().addParam("uuid", uuid);
		return new UxActionBuilder(context, SaveUser)
				.withUrl(url)
				.withCaption(babylon.translateActionCaption(create ? "SaveUser.create" : "SaveUser", name))
				.build();
	}
}
