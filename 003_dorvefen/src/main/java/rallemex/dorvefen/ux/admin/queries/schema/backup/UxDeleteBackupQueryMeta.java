package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeleteBackup query.
 */
public class UxDeleteBackupQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDeleteBackupQueryMeta DeleteBackup = new UxDeleteBackupQueryMeta();

	private UxDeleteBackupQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteBackup);
	}
}
