package rallemex.dorvefen.builder.datasource.json.base;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.common.collection.CdComparableList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the rows of a JSON table: in each document, the objects of the array found under the
 * document root (or the single object there); a field of a row is the value of the column of the
 * same name. A document holding the error field fails the read.
 */
public class OlapBuilderJsonTableRowReader<TABLE extends IOlapBuilderJsonDataTable<CONNECTION>, CONNECTION extends IOlapBuilderConnection>
	extends OlapBuilderAbstractTableRowReader<TABLE, CONNECTION>
{
	@Nullable
	private Supplier<JsonReader> documents;

	@Nullable
	private JsonReader reader;

	/**
	 * The rows of the current document are an array (several rows) or a single object.
	 */
	private boolean inArray;

	/**
	 * When two columns share a name, the last one in the list wins.
	 */
	private Map<String, IOlapBuilderDataColumnDef> columnsByName;

	public OlapBuilderJsonTableRowReader( OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount, TABLE table, String fullNameForEndUser )
	{
		super( context, connectionPool, maxRowCount, table, fullNameForEndUser );
	}

	@Override
	public void doInit()
	{
		initConnection();

		columnsByName = new HashMap<>();
		for ( IOlapBuilderDataColumnDef column : table.getAllColumns() )
			columnsByName.put( column.getName(), column );

		documents = table.executeRequest( context.asRuntimeContext(), connection, -1 );
		// Null makes the first doNextRow fetch the first document.
		reader = null;
	}

	@Override
	public boolean isRowSafe()
	{
		// Each row reads a map of its own, so it stays valid after the next call.
		return true;
	}

	@Override
	@Nullable
	public IOlapBuilderTableRow doNextRow()
	{
		try
		{
			while ( true )
			{
				// A null result from the supplier means there are no more documents.
				if ( reader == null && !nextDocument() )
					return null;

				if ( inArray && reader.hasNext() )
				{
					// Only objects are rows; other array elements are skipped.
					if ( reader.peek() == JsonToken.BEGIN_OBJECT )
						return readRow();

					reader.skipValue();
					continue;
				}

				// A root holding a single object is one row. The document is closed right after,
				// so the next call moves on.
				if ( !inArray && reader.peek() == JsonToken.BEGIN_OBJECT )
				{
					IOlapBuilderTableRow row = readRow();
					closeDocument();
					return row;
				}

				// The array is exhausted, or the root is neither an array nor an object, so move
				// to the next document. The array end is not consumed; closing the reader drops
				// it.
				closeDocument();
			}
		}
		catch ( IOException | IllegalStateException ex )
		{
			// JsonReader throws IllegalStateException on an unexpected token. Both kinds of
			// failure are reported with the table name.
			throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, table.getName() + " : " + ex.getMessage() );
		}
	}

	private boolean nextDocument() throws IOException
	{
		JsonReader next = documents == null ? null : documents.get();

		if ( next == null )
			return false;

		reader = next;

		// Documents without the root path are skipped. Each skipped document adds one recursive
		// call.
		if ( !moveTo( reader, table.getDocRoot(), 0 ) )
		{
			closeDocument();
			return nextDocument();
		}

		inArray = reader.peek() == JsonToken.BEGIN_ARRAY;

		if ( inArray )
			reader.beginArray();

		return true;
	}

	private boolean moveTo( JsonReader reader, String[] path, int depth ) throws IOException
	{
		// An empty path leaves the reader at the top of the document.
		if ( depth >= path.length )
			return true;

		if ( reader.peek() != JsonToken.BEGIN_OBJECT )
			return false;

		reader.beginObject();

		while ( reader.hasNext() )
		{
			String name = reader.nextName();

			// The error field is seen only if it comes before the root field; fields after the
			// root are never read.
			if ( table.tagMatchesError( name ) )
				throw new OlapBuilderErrorException( OlapBuilderErrorCode.IO_ERROR, table.getName() + " : error returned [" + name + "] " + readAsString( reader ) );

			// The first field with the name wins. A path that runs through an array never matches.
			if ( name.equals( path[depth] ) )
				return moveTo( reader, path, depth + 1 );

			reader.skipValue();
		}

		return false;
	}

	private IOlapBuilderTableRow readRow() throws IOException
	{
		Map<IOlapBuilderDataColumnDef, Comparable> values = new HashMap<>();

		reader.beginObject();

		while ( reader.hasNext() )
		{
			String name = reader.nextName();

			// An error field inside a row also fails the read.
			if ( table.tagMatchesError( name ) )
				throw new OlapBuilderErrorException( OlapBuilderErrorCode.IO_ERROR, table.getName() + " : error returned [" + name + "] " + readAsString( reader ) );

			IOlapBuilderDataColumnDef column = columnsByName.get( name );

			// Fields without a column are skipped, and a column absent from the row reads as null.
			if ( column == null )
			{
				reader.skipValue();
				continue;
			}

			// When a field is repeated, its last value wins.
			values.put( column, readValue( column ) );
		}

		reader.endObject();

		return values::get;
	}

	@Nullable
	private Comparable readValue( IOlapBuilderDataColumnDef column ) throws IOException
	{
		if ( reader.peek() == JsonToken.BEGIN_ARRAY )
		{
			CdComparableList list = new CdComparableList( 4 );

			reader.beginArray();
			while ( reader.hasNext() )
			{
				String item = readAsString( reader );
				// Null items stay null in the list, and nested objects or arrays become null too.
				list.add( item == null ? null : column.getType().toJavaNativeValue( column.getName(), item ) );
			}
			reader.endArray();

			// An array given for a scalar column keeps its first item, or null when empty. A
			// scalar given for an array column is not wrapped in a list.
			return column.isArray() ? list : ( list.isEmpty() ? null : ( Comparable ) list.get( 0 ) );
		}

		String value = readAsString( reader );

		return value == null ? null : column.getType().toJavaNativeValue( column.getName(), value );
	}

	@Nullable
	private static String readAsString( JsonReader reader ) throws IOException
	{
		switch ( reader.peek() )
		{
			case NULL:
				reader.nextNull();
				return null;

			case BOOLEAN:
				// Booleans become "true" or "false" before the column type converts them.
				return Boolean.toString( reader.nextBoolean() );

			case NUMBER:
			case STRING:
				// Numbers keep their text as written, e.g. 1.50 stays "1.50".
				return reader.nextString();

			default:
				// Objects and arrays are skipped and read as null.
				reader.skipValue();
				return null;
		}
	}

	private void closeDocument()
	{
		try
		{
			if ( reader != null )
				reader.close();
		}
		catch ( IOException ignored )
		{
		}

		// Close failures are ignored. The reader is dropped anyway, so the next call fetches the
		// next document.
		reader = null;
	}

	@Override
	public void done()
	{
		// Closes the document still open when reading stops early.
		closeDocument();
		super.done();
	}
}
