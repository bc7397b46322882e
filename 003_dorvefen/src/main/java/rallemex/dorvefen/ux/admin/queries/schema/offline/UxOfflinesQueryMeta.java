package rallemex.dorvefen.ux.admin.queries.schema.offline;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Offlines query.
 */
public class UxOfflinesQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxOfflinesQueryMeta Offlines = new UxOfflinesQueryMeta();

	private UxOfflinesQueryMeta() {
		super(UxConsoleConstants.QueryName.Offlines);
	}
}
