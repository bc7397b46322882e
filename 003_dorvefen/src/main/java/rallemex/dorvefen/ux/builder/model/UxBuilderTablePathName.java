package rallemex.dorvefen.ux.builder.model;

import rallemex.dorvefen.ux.common.query.UxQueryParserException;

import java.util.List;

/**
 * Path of a data table: its data source name then its table name, e.g. "[Sales DB].[orders]".
 */
public class UxBuilderTablePathName extends UxBuilderPathName {

	public UxBuilderTablePathName(List<String> parts) {
		super(parts);
	}

	/**
	 * List.of throws NullPointerException if either name is null.
	 */
	public UxBuilderTablePathName(String dataSourceName, String tableName) {
		this(List.of(dataSourceName, tableName));
	}

	public static UxBuilderTablePathName createFromUrlParam(String param, String value) throws UxQueryParserException {
		// Only parts are parsed. A table path carries no uuid.
		return new UxBuilderTablePathName(createPartsFromUrlParam(param, value));
	}

	public String getDataSourceName() {
		return getPart(0);
	}

	public String getTableName() {
		return getPart(1);
	}
}
