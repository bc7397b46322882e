package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DeleteOffline query.
 */
public class UxDeleteOfflineQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDeleteOfflineQueryMeta DeleteOffline = new UxDeleteOfflineQueryMeta();

	private UxDeleteOfflineQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteOffline);
	}

	/**
	 * Offline snapshots are a licensed feature.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		// Gated on the offline cube license, not on the backup license that the backup queries
		// check.
		return super.isAuthorized(context) && context.asServerRequestContext().isOfflineCubeLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// May be null here. The query looks the name up and answers FILE_NOT_FOUND when nothing is
		// found.
		String offlineSnapshot = params.getStringParameter("offlineSnapshot");
		return new UxDeleteOfflineQuery(this, params.getRequestId(), offlineSnapshot);
	}
}
