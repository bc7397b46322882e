package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DocsAdd query.
 */
public class UxDocsAddQueryMeta extends UxAdminQueryMeta {

	/**
	 * Single shared instance, used by createAction.
	 */
	public static final UxDocsAddQueryMeta DocsAdd = new UxDocsAddQueryMeta();

	private UxDocsAddQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsAdd);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Needs document management and a report server licence, the same rule as DocsDelete and
		// DocsAllSharings.
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		// The path may be absent; the query accepts a null path.
		UxDocsEntryPath path = params.getPathParameter("path");
		// Required: the name is what the action below asks the user for.
		String name = params.getExistingStringParameter("name");
		return new UxDocsAddQuery(this, params.getRequestId(), type, path, name);
	}

	/**
	 * Adds a folder (its name asked) to the folder at that path.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type, OlapPath path) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The URL fixes type and path. The folder name comes from the user through the "name"
		// field, which parseQuery reads. Null when build() yields no action.
		return new UxActionBuilder(context, DocsAdd)
				.withUrl(UxDocsQueryMeta.createQueryUrl(DocsAdd, type, path))
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "name", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
				.build();
	}
}
