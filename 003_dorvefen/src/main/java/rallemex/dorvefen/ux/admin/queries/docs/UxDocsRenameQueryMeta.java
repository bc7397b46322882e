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
 * Meta of the DocsRename query.
 */
public class UxDocsRenameQueryMeta extends UxAdminQueryMeta {

	public static final UxDocsRenameQueryMeta DocsRename = new UxDocsRenameQueryMeta();

	private UxDocsRenameQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsRename);
	}

	/**
	 * Same three conditions as the other docs query metas.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		UxDocsEntryPath path = params.getPathParameter("path");
		// The current name comes from the action URL; the new one comes from the field the user
		// fills in.
		String name = params.getExistingStringParameter("name");
		String nameTo = params.getExistingStringParameter("nameTo");
		return new UxDocsRenameQuery(this, params.getRequestId(), type, path, name, nameTo);
	}

	/**
	 * Renames the entry of that name in the folder at that path (the new name asked).
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type, OlapPath path, String name) {
		UxBabylonService babylon = context.getUxBabylonService();
		// The old name travels in the URL. The nameTo field starts with the current name, so the
		// user edits it rather than retyping it. May yield null, as annotated.
		return new UxActionBuilder(context, DocsRename)
				.withUrl(UxDocsQueryMeta.createQueryUrl(DocsRename, type, path).addParam("name", name))
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "nameTo", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue(name)))
				.build();
	}
}
