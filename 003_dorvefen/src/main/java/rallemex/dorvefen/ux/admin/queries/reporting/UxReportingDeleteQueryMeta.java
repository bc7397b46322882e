/*
 * Singleton meta for the ReportingDelete query. It admits only administrators and parses the
 * "path" request parameter into a UxReportingDeleteQuery. createAction builds a console action
 * that carries the path both in its URL and as a string field. Before running, the action asks for
 * confirmation with an OK/Cancel caption that includes a version string.
 */
package rallemex.dorvefen.ux.admin.queries.reporting;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxReportingDeleteQueryMeta extends UxRuntimeQueryMeta {

	public static final UxReportingDeleteQueryMeta ReportingDelete = new UxReportingDeleteQueryMeta();

	private UxReportingDeleteQueryMeta() {
		super(UxConsoleConstants.QueryName.ReportingDelete);
	}

	@Override
	public boolean isAuthorized(final UxQueryContext context) {
		return super.isAuthorized(context) && context.isAdministrator();
	}

	@Override
	public UxQuery parseQuery(final UxServerRequestParams params) {
		// The parameter name must stay the same as the one written by createQueryUrl and by the
		// action field, otherwise the query receives no path.
		final String path = params.getStringParameter("path");
		return new UxReportingDeleteQuery(this, params.getRequestId(), path);
	}

	@Nullable
    public UxUrl createQueryUrl(final String path) {
		// The plain path string is wrapped with OlapPath.createFromSimplePath before it is added
		// to the base query URL.
		return super.createQueryUrl()
				.addParam("path", OlapPath.createFromSimplePath(path));
	}

	public static UxAction createAction(final UxQueryContext context, final String version, final String path) {
		final UxBabylonService babylon = context.getUxBabylonService();
		// The version argument only feeds the confirmation caption; it is neither put in the URL
		// nor sent as a field.
		final String okCancelMessage = babylon.translateActionCaption("ReportingDelete.okCancel", version);
		final UxUrl url = ReportingDelete.createQueryUrl(path);

		// The path is sent twice, as a URL parameter and as a string field named "path".
		return new UxActionBuilder(context, ReportingDelete)
				.withOkCancel(okCancelMessage)
				.withUrl(url)
				.withParams(new UxField(babylon, "path", new UxFieldMeta(UxFieldTypes.STRING, false, true, true),
						new UxFieldValue(path)))
				.build();
	}

}
