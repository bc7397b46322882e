package rallemex.dorvefen.ux.admin.queries.configuration.file;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadServerConfFile query.
 */
public class UxDownloadServerConfFileQueryMeta extends UxAdminQueryMeta {

	public static final UxDownloadServerConfFileQueryMeta DownloadServerConfFile = new UxDownloadServerConfFileQueryMeta();

	private UxDownloadServerConfFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadServerConfFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Both the inherited admin check and the configuration permission are required.
		return super.isAuthorized(context) && perms.isMonitoringConfigurationEnabled();
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Falls back to Unknown, which the query reports as file not found.
		UxServerConfFileType type = params.getEnumParameter(UxServerConfFileType.class, "type", UxServerConfFileType.Unknown);
		return new UxDownloadServerConfFileQuery(this, params.getRequestId(), type);
	}
}
