package rallemex.dorvefen.ux.admin.queries.schema.lifecycle;

import rallemex.dorvefen.olap.component.command.builtin.OlapEngineOfflineMode;
import rallemex.dorvefen.ux.admin.queries.schema.UxAbstractSchemaQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Meta of the LoadSchemaCreateOffline query.
 */
public class UxLoadSchemaCreateOfflineQueryMeta extends UxAbstractSchemaQueryMeta {

	public static final UxLoadSchemaCreateOfflineQueryMeta LoadSchemaCreateOffline = new UxLoadSchemaCreateOfflineQueryMeta();

	private UxLoadSchemaCreateOfflineQueryMeta() {
		super(UxConsoleConstants.QueryName.LoadSchemaCreateOffline);
	}

	@Override
	public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
		String schemaName = params.getStringParameter("schemaName");
		String schemaFile = params.getStringParameter("schemaFile");
		// At least one of name or file is needed. When both are sent, the query uses a non-empty
		// file and ignores the name.
		if (schemaName == null && schemaFile == null) {
			throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "schemaName|schemaFile");
		}
		int waitS = params.getIntegerParameter("waitS", -1);
		int cancelS = params.getIntegerParameter("cancelS", -1);
		boolean keepMdxResultCache = params.getBooleanParameter("keepMdxResultCache");
		// without a name, the snapshot is named after the definition file and the time
		String offlineSnapshot = params.getStringParameter("offlineSnapshot");
		// WRITE loads the schema and writes an offline snapshot along with it. SchemaCreateOffline
		// instead uses WRITE_ONLY, which makes the query create-offline-only.
		return new UxLoadSchemaQuery(this, params.getRequestId(), schemaName, schemaFile, waitS, cancelS, keepMdxResultCache,
				OlapEngineOfflineMode.WRITE, offlineSnapshot);
	}
}
