package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the UnloadPartitions query.
 */
public class UxUnloadPartitionsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxUnloadPartitionsQueryMeta UnloadPartitions = new UxUnloadPartitionsQueryMeta();

	private UxUnloadPartitionsQueryMeta() {
		super(UxConsoleConstants.QueryName.UnloadPartitions);
	}
}
