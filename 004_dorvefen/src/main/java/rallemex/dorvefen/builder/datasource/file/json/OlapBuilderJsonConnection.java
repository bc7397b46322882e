package rallemex.dorvefen.builder.datasource.file.json;

import rallemex.dorvefen.builder.common.OlapAbstractFileSystem;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import com.google.gson.stream.JsonReader;

/**
 * Connection to the JSON documents (files) of a data source: a document is read from the file named
 * by the URL path of the table.
 */
public class OlapBuilderJsonConnection extends OlapBuilderDirectoryConnection<OlapBuilderBaseDataSource>
{
	public OlapBuilderJsonConnection( OlapBuilderBaseDataSource dataSource, OlapAbstractFileSystem fileSystem )
	{
		super( dataSource, fileSystem );
	}

	public JsonReader getJsonReader( OlapRuntimeContext context, OlapBuilderBaseJsonDataTable table )
	{
		assertIsOpen();

		// The file name is the table's URL path and goes through the file system's own name
		// checks. The caller owns the reader; closing the JsonReader also closes the underlying
		// reader.
		JsonReader reader = new JsonReader( getFileSystem().getReader( context, table.getUrlPath(), table.getEncoding() ) );
		// Lenient mode also accepts non-strict JSON, such as comments, unquoted names and
		// single-quoted strings.
		reader.setLenient( true );
		return reader;
	}
}
