package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the Backups query.
 */
public class UxBackupsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxBackupsQueryMeta Backups = new UxBackupsQueryMeta();

	private UxBackupsQueryMeta() {
		super(UxConsoleConstants.QueryName.Backups);
	}

	/**
	 * Backups are a licensed feature.
	 */
	@Override
	public boolean isAuthorized(UxQueryContext context) {
		return super.isAuthorized(context) && context.asServerRequestContext().isBackupLicensed();
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// Table options may be null; the query fills in missing ones with defaults.
		UxTableOptions tableOptions = params.getTableOptions();
		return new UxBackupsQuery(this, params.getRequestId(), tableOptions);
	}
}
