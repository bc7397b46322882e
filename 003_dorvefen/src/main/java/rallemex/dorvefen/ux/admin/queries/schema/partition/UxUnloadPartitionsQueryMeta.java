package rallemex.dorvefen.ux.admin.queries.schema.partition;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import java.util.List;

/**
 * Meta of the UnloadPartitions query.
 */
public class UxUnloadPartitionsQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxUnloadPartitionsQueryMeta UnloadPartitions = new UxUnloadPartitionsQueryMeta();

	private UxUnloadPartitionsQueryMeta() {
		super(UxConsoleConstants.QueryName.UnloadPartitions);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String schemaName = params.getExistingStringParameter("schemaName");
		String dataSourceName = params.getExistingStringParameter("dataSourceName");
		String dataTableName = params.getExistingStringParameter("dataTableName");
		boolean asRange = params.getBooleanParameter("range");
		// The partition parameter may be repeated; each value is one partition, or one bound in
		// range mode.
		List<String> partitions = params.getExistingStringsParameter("partition");
		// A range needs exactly a lower and an upper bound. In list mode any count is accepted.
		if (asRange && partitions.size() != 2) {
			throw new UxQueryParserException(UxErrorCode.LOAD_PARTITIONS_ERROR, "unexpected partition count for table [" + dataTableName + "]");
		}
		// -1 is used when the parameter is absent.
		int waitS = params.getIntegerParameter("waitS", -1);
		int cancelS = params.getIntegerParameter("cancelS", -1);
		return new UxUnloadPartitionsQuery(this, params.getRequestId(), schemaName, dataSourceName, dataTableName, asRange, partitions, waitS, cancelS);
	}
}
