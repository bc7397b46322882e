package rallemex.dorvefen.ux.console.queries.tenant;

import rallemex.dorvefen.ux.UxActionContinuationKind;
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
import rallemex.dorvefen.ux.console.UxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Meta of the SetTenant query.
 */
public class UxSetTenantQueryMeta extends UxConsoleQueryMeta {

	public static final UxSetTenantQueryMeta SetTenant = new UxSetTenantQueryMeta();

	private UxSetTenantQueryMeta() {
		super(UxConsoleConstants.QueryName.SetTenant);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// The name is only looked up when the query runs, so an unknown name is answered with
		// TENANT_UNKNOWN there.
		String tenant = params.getExistingStringParameter("tenant");
		return new UxSetTenantQuery(this, params.getRequestId(), tenant);
	}

	/**
	 * Only a user of no tenant on a multi-tenant server may choose the tenant it works for.
	 */
	@Nullable
	public static UxAction createAction(UxQueryContext context) {
		// Null when the server has a single tenant or the user is not a super administrator;
		// callers must leave the action out then.
		if (!context.isWithMultiTenant() || !context.asServerRequestContext().isSuperAdministrator()) {
			return null;
		}
		UxBabylonService babylon = context.getUxBabylonService();
		// There is no URL parameter: the tenant name is the only field, and the user types it.
		return new UxActionBuilder(context, SetTenant)
				.withContinuation(UxActionContinuationKind.RESULT)
				.withParams(new UxField(babylon, "tenant", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()))
				.build();
	}
}
