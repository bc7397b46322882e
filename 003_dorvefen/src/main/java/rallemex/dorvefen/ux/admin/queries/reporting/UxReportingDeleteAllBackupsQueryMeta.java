/*
 * Singleton meta for the ReportingDeleteAllBackups query. Only administrators pass isAuthorized,
 * and parsing creates a query carrying just the request id. createAction builds a console action
 * that asks the user to confirm with a translated OK/Cancel caption before it runs.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

public class UxReportingDeleteAllBackupsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxReportingDeleteAllBackupsQueryMeta ReportingDeleteAllBackups = new UxReportingDeleteAllBackupsQueryMeta();

	private UxReportingDeleteAllBackupsQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingDeleteAllBackups);
	}

	@Override
	public boolean isAuthorized(final UxQueryContext context) {
		// Passing the base authorization check is not enough; administrator status is also
		// required.
		return super.isAuthorized(context)  && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(final UxServerRequestParams params) {
		return new UxReportingDeleteAllBackupsQuery(this, params.getRequestId());
	}

	public static UxAction createAction(final UxQueryContext context) {
		final UxBabylonService babylon = context.getUxBabylonService();
		// The caption key takes no arguments, so the confirmation text is the same for every call.
		final String okCancelMessage = babylon.translateActionCaption("ReportingDeleteAllBackups.okCancel");
		return new UxActionBuilder(context, ReportingDeleteAllBackups)
				.withOkCancel(okCancelMessage)
				.build();
	}

}
