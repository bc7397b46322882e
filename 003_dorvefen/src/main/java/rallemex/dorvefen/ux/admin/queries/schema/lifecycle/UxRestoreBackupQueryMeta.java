package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the RestoreBackup query.
 */
public class UxRestoreBackupQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxRestoreBackupQueryMeta RestoreBackup = new UxRestoreBackupQueryMeta();

	private UxRestoreBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.RestoreBackup);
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
		// Only the schema name is read with getExistingStringParameter. An absent backupName stays
		// null, and the query then restores in LATEST mode.
		String schemaName = params.getExistingStringParameter("schemaName");
		String backupName = params.getStringParameter("backupName");
		// Both values are -1 when not sent, and the query passes them on unchanged.
		int waitS = params.getIntegerParameter("waitS", -1);
		int cancelS = params.getIntegerParameter("cancelS", -1);
		return new UxRestoreBackupQuery(this, params.getRequestId(), schemaName, backupName, waitS, cancelS);
	}
}
