package rallemex.dorvefen.ux.admin.queries.schema.backup;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the DeleteBackups query.
 */
public class UxDeleteBackupsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxDeleteBackupsQueryMeta DeleteBackups = new UxDeleteBackupsQueryMeta();

	private UxDeleteBackupsQueryMeta() {
		super(UxConsoleConstants.QueryName.DeleteBackups);
	}
}
