package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the RestoreBackup query.
 */
public class UxRestoreBackupQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxRestoreBackupQueryMeta RestoreBackup = new UxRestoreBackupQueryMeta();

	private UxRestoreBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.RestoreBackup);
	}
}
