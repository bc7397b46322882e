package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the Partitions query.
 */
public class UxPartitionsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxPartitionsQueryMeta Partitions = new UxPartitionsQueryMeta();

	private UxPartitionsQueryMeta() {
		super(UxConsoleConstants.QueryName.Partitions);
	}
}
