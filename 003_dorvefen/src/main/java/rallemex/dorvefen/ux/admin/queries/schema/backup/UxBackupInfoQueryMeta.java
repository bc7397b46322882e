package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the BackupInfo query.
 */
public class UxBackupInfoQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxBackupInfoQueryMeta BackupInfo = new UxBackupInfoQueryMeta();

	private UxBackupInfoQueryMeta() {
		super(UxConsoleConstants.QueryName.BackupInfo);
	}
}
