package rallemex.dorvefen.builder.offline.write;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.executor.rowprocessing.OlapBuilderTableRowProcessingTaskFactory;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.offline.common.OlapBuilderOfflineSerializer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTimeZone;

/**
 * Reads the rows of a table through its reader and writes them to the offline snapshot: each row as
 * a marker followed by the values of its columns (by column index), the end of the rows as a last
 * marker.
 */
public class OlapBuilderOfflineTableRowWriter<CONNECTION extends IOlapBuilderConnection> implements IOlapBuilderTableRowReader<CONNECTION>
{
	private final IOlapBuilderTableRowReader<CONNECTION> reader;

	private final File file;

	@Nullable
	private DataOutputStream out;

	public OlapBuilderOfflineTableRowWriter( IOlapBuilderTableRowReader<CONNECTION> reader, File file )
	{
		this.reader = reader;
		this.file = file;
	}

	@Override
	public IOlapBuilderDataTableDef<CONNECTION> getTable()
	{
		return reader.getTable();
	}

	@Override
	public String getName()
	{
		return reader.getName();
	}

	@Override
	public String getTableName()
	{
		return reader.getTableName();
	}

	@Override
	public String getFullTableNameForEndUser()
	{
		return reader.getFullTableNameForEndUser();
	}

	@Override
	@Nullable
	public IOlapBuilderTablePartitionKey getPartitionKey()
	{
		return reader.getPartitionKey();
	}

	@Override
	public void init()
	{
		// The source reader is initialized first, so the rows file is created, or emptied, only
		// once that has succeeded.
		reader.init();

		try
		{
			out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) );
		}
		catch ( IOException ex )
		{
			throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
		}
	}

	@Override
	public boolean isRowSafe()
	{
		return reader.isRowSafe();
	}

	@Override
	@Nullable
	public IOlapBuilderTableRow nextRow()
	{
		IOlapBuilderTableRow row = reader.nextRow();

		// Null and empty rows are not written but are still passed on, so the snapshot may hold
		// fewer rows than were read.
		if ( row != null && !row.isEmpty() )
		{
			IOlapBuilderTableRow values = OlapBuilderTableRowProcessingTaskFactory.createShareableRow( getTable().getAllColumns(), row );
			// Every column is written, null values too, each with its own index, so the reader
			// places it whatever the list order.
			int count = getTable().getAllColumns().size();

			try
			{
				out.writeBoolean( true );
				out.writeInt( count );

				for ( int idx = 0; idx < count; idx++ )
				{
					Comparable value = values.getJavaNativeDataValue( getTable().getAllColumns().get( idx ) );
					int index = getTable().getAllColumns().get( idx ).getIndex();
					out.writeInt( index );
					// The reader reads a type byte before each value, so what this serializer
					// writes must start with it.
					OlapBuilderOfflineSerializer.getSerializerForNativeValue( value ).write( out, value );
				}
			}
			catch ( IOException ex )
			{
				throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
			}
		}

		// Rows are returned unchanged, so the load goes on as if reading the source directly.
		return row;
	}

	@Override
	public int rowNb()
	{
		return reader.rowNb();
	}

	@Override
	public int rowNumberForEndUser()
	{
		return reader.rowNumberForEndUser();
	}

	@Override
	public void done()
	{
		reader.done();

		if ( out != null )
		{
			// The end marker is written and the stream closed together; out is cleared even on
			// failure, so a second done writes nothing.
			try ( DataOutputStream stream = out )
			{
				stream.writeBoolean( false );
			}
			catch ( IOException ex )
			{
				throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
			}
			finally
			{
				out = null;
			}
		}
	}

	@Override
	@Nullable
	public DateTimeZone getDateTimeTZ()
	{
		return reader.getDateTimeTZ();
	}
}
