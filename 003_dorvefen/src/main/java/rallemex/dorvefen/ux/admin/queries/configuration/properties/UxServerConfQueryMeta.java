package rallemex.dorvefen.ux.admin.queries.configuration.properties;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.Collections;
import java.util.List;

/**
 * Meta of the ServerConf query.
 */
public class UxServerConfQueryMeta extends UxAdminQueryMeta {

	/**
	 * Single shared instance; the constructor is private, so all code refers to this meta through
	 * ServerConf.
	 */
	public static final UxServerConfQueryMeta ServerConf = new UxServerConfQueryMeta();

	private UxServerConfQueryMeta() {
		super(UxConsoleConstants.QueryName.ServerConf);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Both the base check and the monitoring configuration permission must pass, or the query
		// is hidden.
		return super.isAuthorized(context) && perms.isMonitoringConfigurationEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// A request without "type" parses to Unknown instead of failing.
		UxServerConfType type = params.getEnumParameter(UxServerConfType.class, "type", UxServerConfType.Unknown);
		return new UxServerConfQuery(this, params.getRequestId(), type);
	}

	public UxUrl createQueryUrl(UxServerConfType type) {
		// The constant name is sent under "type", the key parseQuery reads back, so renaming a
		// constant breaks URLs built earlier.
		return createQueryUrl().addParam("type", type.name());
	}

	/**
	 * The pages of the server configuration are read-only: no action whatever their type.
	 */
	public List<UxAction> createActions(UxQueryContext context, UxServerConfType type) {
		return Collections.emptyList();
	}
}
