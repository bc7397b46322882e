package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DocsDelete query.
 */
public class UxDocsDeleteQueryMeta extends UxAdminQueryMeta {

	/**
	 * Single shared instance, used by createAction.
	 */
	public static final UxDocsDeleteQueryMeta DocsDelete = new UxDocsDeleteQueryMeta();

	private UxDocsDeleteQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsDelete);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Same rule as DocsAdd and DocsAllSharings: document management permission and a report
		// server licence.
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		UxDocsEntryPath path = params.getPathParameter("path");
		// Required, and may hold several names; the action below sends only one.
		List<String> names = params.getExistingStringsParameter("names");
		return new UxDocsDeleteQuery(this, params.getRequestId(), type, path, names);
	}

	/**
	 * Deletes the entry of that name in the folder at that path.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type, OlapPath path, String name) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The confirmation text includes the entry name so the user sees what will be deleted.
		return new UxActionBuilder(context, DocsDelete)
				.withUrl(UxDocsQueryMeta.createQueryUrl(DocsDelete, type, path).addParam("names", name))
				.withOkCancel(babylon.translateActionCaption("DocsDelete.okCancel", name))
				.build();
	}
}
