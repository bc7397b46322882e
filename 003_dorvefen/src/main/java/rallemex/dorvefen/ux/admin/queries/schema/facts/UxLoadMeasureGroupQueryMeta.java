package rallemex.dorvefen.ux.admin.queries.schema.facts;

import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the LoadMeasureGroup query.
 */
public class UxLoadMeasureGroupQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadMeasureGroupQueryMeta LoadMeasureGroup = new UxLoadMeasureGroupQueryMeta();

	private UxLoadMeasureGroupQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadMeasureGroup);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		// All three names are read with getExistingStringParameter, unlike the optional names of
		// the backup and offline queries.
		String schemaName = params.getExistingStringParameter("schemaName");
		String cubeName = params.getExistingStringParameter("cubeName");
		String measureGroupName = params.getExistingStringParameter("measureGroupName");
		// Both values are -1 when not sent, and they are passed unchanged down to the load params.
		int waitS = params.getIntegerParameter("waitS", -1);
		int cancelS = params.getIntegerParameter("cancelS", -1);
		return new UxLoadMeasureGroupQuery(this, params.getRequestId(), schemaName, cubeName, measureGroupName, waitS, cancelS);
	}
}
