package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DownloadSchemaFile query.
 */
public class UxDownloadSchemaFileQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDownloadSchemaFileQueryMeta DownloadSchemaFile = new UxDownloadSchemaFileQueryMeta();

	private UxDownloadSchemaFileQueryMeta() {
		super(UxConsoleConstants.QueryName.DownloadSchemaFile);
	}

	@Override
	public boolean isReplyAttached() {
		return true;
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String schemaFile = params.getStringParameter("schemaFile");
		return new UxDownloadSchemaFileQuery(this, params.getRequestId(), schemaFile);
	}
}
