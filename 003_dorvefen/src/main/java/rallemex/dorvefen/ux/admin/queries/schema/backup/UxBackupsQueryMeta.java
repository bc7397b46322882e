package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Backups query.
 */
public class UxBackupsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxBackupsQueryMeta Backups = new UxBackupsQueryMeta();

	private UxBackupsQueryMeta() {
		super(UxConsoleConstants.QueryName.Backups);
	}
}
