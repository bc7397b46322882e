package rallemex.dorvefen.ux.admin.queries.plugins;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseName;
import rallemex.dorvefen.ux.admin.usecase.UxAdminUseCaseRepository;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseTitle;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the Plugin query.
 */
public class UxPluginQueryMeta extends UxAdminQueryMeta {

	public static final UxPluginQueryMeta Plugin = new UxPluginQueryMeta();

	private UxPluginQueryMeta() {
		super(UxConsoleConstants.QueryName.Plugin);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Only the plugins monitoring right is needed. Unlike the docs queries, there is no
		// licence check.
		return super.isAuthorized(context) && perms.isMonitoringPluginsEnabled();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Optional, so the name may be null.
		String name = params.getStringParameter("name");
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxPluginQuery(this, params.getRequestId(), name, tableOptions);
	}

	public UxUrl createQueryUrl(@Nullable String name) {
		// A null name is handed to addParam as it is.
		return createQueryUrl().addParam("name", name);
	}

	public static UxUseCase createUseCase(UxQueryContext context, @Nullable String name) {
		UxUrl url = Plugin.createQueryUrl(name);
		return new UxUseCaseBuilder(context, Plugin)
				.withId(UxAdminUseCaseName.Plugin)
				.withUrl(url)
				.withExtraTitle(new UxUseCaseTitle(context.getUseCase(UxAdminUseCaseName.Plugins), name != null ? name : "",
						UxAdminUseCaseRepository.asBookmark(url)))
				.build(true);
	}
}
