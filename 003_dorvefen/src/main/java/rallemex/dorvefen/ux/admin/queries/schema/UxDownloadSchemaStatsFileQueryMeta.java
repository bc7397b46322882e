package rallemex.dorvefen.ux.admin.queries.schema;

import rallemex.dorvefen.ux.console.UxConsoleConstants;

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
}
