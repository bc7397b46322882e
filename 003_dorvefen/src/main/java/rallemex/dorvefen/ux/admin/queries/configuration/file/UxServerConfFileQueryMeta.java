package rallemex.dorvefen.ux.admin.queries.configuration.file;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.admin.queries.utils.UxArrays;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

/**
 * Meta of the ServerConfFile query.
 */
public class UxServerConfFileQueryMeta extends UxAdminQueryMeta {

	public static final UxServerConfFileQueryMeta ServerConfFile = new UxServerConfFileQueryMeta();

	private UxServerConfFileQueryMeta() {
		super(UxConsoleConstants.QueryName.ServerConfFile);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isMonitoringConfigurationEnabled();
	}

	/**
	 * The type goes in the URL by enum name, which parseQuery reads back.
	 */
	public UxUrl createQueryUrl(UxServerConfFileType type) {
		return createQueryUrl().addParam("type", type.name());
	}

	/**
	 * A known configuration file can be downloaded.
	 */
	public List<UxAction> createActions(UxQueryContext context, UxServerConfFileType type) {
		// Unknown maps to no file, so it gets no download action.
		if (type == UxServerConfFileType.Unknown) {
			return UxArrays.asList();
		}
		// The download URL repeats the type, so the download serves the same file as the one
		// shown.
		return UxArrays.asList(new UxActionBuilder(context, UxDownloadServerConfFileQueryMeta.DownloadServerConfFile)
				.withUrl(UxDownloadServerConfFileQueryMeta.DownloadServerConfFile.createQueryUrl().addParam("type", type.name()))
				.build());
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Falls back to Unknown, which answers FILE_NOT_FOUND.
		UxServerConfFileType type = params.getEnumParameter(UxServerConfFileType.class, "type", UxServerConfFileType.Unknown);
		return new UxServerConfFileQuery(this, params.getRequestId(), type);
	}
}
