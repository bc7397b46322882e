package rallemex.dorvefen.builder.datasource.jdbc;

/**
 * A JDBC data source that cannot be used as is (e.g. its JDBC driver is missing); the message is a
 * localization tag.
 */
public class OlapBuilderJdbcDataSourceException extends Exception
{
	/**
	 * Checked, so callers must handle a data source that cannot be used; the tag is looked up for
	 * display rather than shown as is.
	 */
	public OlapBuilderJdbcDataSourceException( String messageTag )
	{
		super( messageTag );
	}
}
