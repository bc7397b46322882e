package rallemex.dorvefen.ux.admin.queries.roles;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SaveRole query.
 */
public class UxSaveRoleQueryMeta extends UxAdminQueryMeta {

	/**
	 * The only instance, used by the query and by createAction to build its URL.
	 */
	public static final UxSaveRoleQueryMeta SaveRole = new UxSaveRoleQueryMeta();

	private UxSaveRoleQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveRole);
	}

	/**
	 * Saving a role needs the same role monitoring permission as listing the roles.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringRolesEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The name is optional. It is absent for a new role and holds the previous name of an
		// edited role.
		String name = params.getStringParameter("name");
		UxModel model = params.getModelParameter("model");
		return new UxSaveRoleQuery(this, params.getRequestId(), name, model);
	}

	/**
	 * The action that sends the edited role back; create tells a new role from an existing one.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, boolean create, @Nullable String name) {
		UxBabylonService babylon = context.getUxBabylonService();
		// A new role sends no name, so the save removes no existing role. An edited role sends its
		// current name, which the save replaces; the same name also fills the caption.
		UxUrl url = create ? SaveRole.createQueryUrl() : SaveRole.createQueryUrl().addParam("name", name);
		return new UxActionBuilder(context, SaveRole)
				.withUrl(url)
				.withCaption(babylon.translateActionCaption(create ? "SaveRole.create" : "SaveRole", name))
				.build();
	}
}
