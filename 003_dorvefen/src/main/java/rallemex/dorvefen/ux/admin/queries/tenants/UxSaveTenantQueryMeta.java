package rallemex.dorvefen.ux.admin.queries.tenants;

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
 * Meta of the SaveTenant query.
 */
public class UxSaveTenantQueryMeta extends UxAdminQueryMeta {

	/**
	 * Single shared instance; the constructor is private.
	 */
	public static final UxSaveTenantQueryMeta SaveTenant = new UxSaveTenantQueryMeta();

	private UxSaveTenantQueryMeta() {
		super(UxConsoleConstants.QueryName.SaveTenant);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Beyond the base checks, this needs a multi-tenant server and an administrator, the same
		// gate as the other tenant queries.
		return super.isAuthorized(context) && context.isWithMultiTenant() && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Null when the request has no model; the query answers with a missing parameter.
		UxModel model = params.getModelParameter("model");
		return new UxSaveTenantQuery(this, params.getRequestId(), model);
	}

	/**
	 * The action that sends the edited tenant back; create tells a new tenant from an existing one.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, boolean create, @Nullable String uuid) {
		UxBabylonService babylon = context.getUxBabylonService();
		// For an existing tenant the URL carries its UUID; for a new one it carries no UUID.
		UxUrl url = create ? SaveTenant.createQueryUrl() : SaveTenant.createQueryUrl().addParam("uuid", uuid);
		// The caption key differs, so creating and updating are labelled apart.
		return new UxActionBuilder(context, SaveTenant)
				.withUrl(url)
				.withCaption(babylon.translateActionCaption(create ? "SaveTenant.create" : "SaveTenant"))
				.build();
	}
}
