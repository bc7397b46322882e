package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadSchemaStatsFile query.
 */
public class UxDownloadSchemaStatsFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDownloadSchemaStatsFileQueryMeta DownloadSchemaStatsFile = new UxDownloadSchemaStatsFileQueryMeta();

	private UxDownloadSchemaStatsFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadSchemaStatsFile);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null. The query then answers PARAM_UNEXPECTED_VALUE.
		String schemaName = params.getStringParameter("schemaName");
		return new UxDownloadSchemaStatsFileQuery(this, params.getRequestId(), schemaName);
	}
}
