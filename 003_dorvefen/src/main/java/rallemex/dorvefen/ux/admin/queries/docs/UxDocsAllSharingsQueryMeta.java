package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.admin.queries.UxAdminQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the DocsAllSharings query.
 */
public class UxDocsAllSharingsQueryMeta extends UxAdminQueryMeta {

	/**
	 * Single shared instance, used by createAction.
	 */
	public static final UxDocsAllSharingsQueryMeta DocsAllSharings = new UxDocsAllSharingsQueryMeta();

	private UxDocsAllSharingsQueryMeta() {
		super(UxConsoleConstants.QueryName.DocsAllSharings);
	}

	@Override
	public boolean isAuthorized(UxQueryContext context) {
		OlapRoleApplicationPermissions perms = context.getApplicationPermissions();
		// Same rule as DocsAdd and DocsDelete: document management permission and a report server
		// licence.
		return super.isAuthorized(context) && perms.isReportDocManagementEnabled() && context.isReportServerLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Only the repository type is read; no path applies.
		UxDocsRepositoryType type = UxDocsQueryMeta.parseType(params);
		return new UxDocsAllSharingsQuery(this, params.getRequestId(), type);
	}

	/**
	 * The sharings of every folder and document of that repository.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context, UxDocsRepositoryType type) {
		// Built directly with "type" because no path is sent; the key must match what
		// UxDocsQueryMeta.parseType reads.
		return new UxActionBuilder(context, DocsAllSharings)
				.withUrl(DocsAllSharings.createQueryUrl().addParam("type", type.name()))
				.withContinuation(UxActionContinuationKind.RESULT)
				.build();
	}
}
