package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the DeleteBackup query.
 */
public class UxDeleteBackupQueryMeta extends UxAbstractSchemaQueryMeta {

	/**
	 * The single instance; the constructor is private, so every DeleteBackup query is built with
	 * this meta.
	 */
	public static final UxDeleteBackupQueryMeta DeleteBackup = new UxDeleteBackupQueryMeta();

	private UxDeleteBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteBackup);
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
		// Neither name is required at parsing, and either may reach the query as null, unlike the
		// names that other metas read with getExistingStringParameter.
		String schemaName = params.getStringParameter("schemaName");
		String backupName = params.getStringParameter("backupName");
		return new UxDeleteBackupQuery(this, params.getRequestId(), schemaName, backupName);
	}
}
