package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DocsDownload query.
 */
public class UxDocsDownloadQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsDownloadQueryMeta DocsDownload = new UxDocsDownloadQueryMeta();

	private UxDocsDownloadQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsDownload);
	}

	/**
	 * Same three conditions as the other docs query metas.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	/**
	 * The reply is sent as an attached file rather than a payload, matching the UxAttachmentReply
	 * the query returns.
	 */
	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		UxDocsEntryPath path = params.getPathParameter("path");
		// The query accepts several names; the action below sends just one.
		List<String> names = params.getExistingStringsParameter("names");
		return new UxDocsDownloadQuery(this, params.getRequestId(), type, path, names);
	}

	/**
	 * Downloads the entry of that name in the folder at that path (a folder as a zip).
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type, OlapPath path, String name) {
		// OPEN_EXTERNAL hands the file response to the browser, outside the console. The single
		// name travels as the "names" parameter that parseQuery reads.
		return new UxActionBuilder(context, DocsDownload)
				.withUrl(UxDocsQueryMeta.createQueryUrl(DocsDownload, type, path).addParam("names", name))
				.withContinuation(UxActionContinuationKind.OPEN_EXTERNAL)
				.build();
	}
}
