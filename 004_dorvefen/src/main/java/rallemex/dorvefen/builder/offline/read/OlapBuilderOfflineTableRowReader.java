package rallemex.dorvefen.builder.offline.read;

import rallemex.dorvefen.builder.datasource.common.OlapBuilderTableResolvedRow;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.offline.common.OlapBuilderOfflineSerializer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the rows of a table from the offline snapshot (as OlapBuilderOfflineTableRowWriter wrote
 * them) instead of its data source.
 */
public class OlapBuilderOfflineTableRowReader<CONNECTION extends IOlapBuilderConnection> implements IOlapBuilderTableRowReader<CONNECTION>
{
	private final IOlapBuilderDataTableDef<CONNECTION> table;

	private final File file;

	@Nullable
	private DataInputStream in;

	private int rowNb;

	private boolean ended;

	public OlapBuilderOfflineTableRowReader( IOlapBuilderDataTableDef<CONNECTION> table, File file )
	{
		this.table = table;
		this.file = file;
	}

	@Override
	public IOlapBuilderDataTableDef<CONNECTION> getTable()
	{
		return table;
	}

	@Override
	public String getName()
	{
		return file.getName();
	}

	@Override
	public String getTableName()
	{
		return table.getName();
	}

	@Override
	public String getFullTableNameForEndUser()
	{
		return table.getName() + " (offline snapshot " + file.getParentFile().getName() + ")";
	}

	@Override
	@Nullable
	public IOlapBuilderTablePartitionKey getPartitionKey()
	{
		return null;
	}

	@Override
	public void init()
	{
		// Reset so the reader can be initialized again and read the file from its start.
		rowNb = 0;
		ended = false;

		try
		{
			in = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
		}
		catch ( IOException ex )
		{
			throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
		}
	}

	/**
	 * Each row is read into its own values.
	 */
	@Override
	public boolean isRowSafe()
	{
		return true;
	}

	@Override
	@Nullable
	public IOlapBuilderTableRow nextRow()
	{
		try
		{
			// the reader may be asked again once the rows are read
			if ( ended || !in.readBoolean() )
			{
				// Once the false marker is read the stream is not touched again; a file cut before
				// that marker makes readBoolean fail with an IO error instead.
				ended = true;
				return null;
			}

			// Row format: a true marker, the column count, then for each column its index, a type
			// byte and the value.
			int count = in.readInt();
			Comparable[] values = new Comparable[count];

			for ( int idx = 0; idx < count; idx++ )
			{
				// values is sized by count, so every written index must be below it or the row
				// fails to read.
				int index = in.readInt();
				values[index] = OlapBuilderOfflineSerializer.getSerializerForType( in.readByte() ).read( in );
			}

			// Counts the rows returned, not the end marker.
			rowNb++;
			return new OlapBuilderTableResolvedRow( values );
		}
		catch ( IOException ex )
		{
			throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
		}
	}

	@Override
	public int rowNb()
	{
		return rowNb;
	}

	@Override
	public void done()
	{
		// in is cleared even when close fails, so done can be called again.
		if ( in != null )
		{
			try
			{
				in.close();
			}
			catch ( IOException ex )
			{
				throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
			}
			finally
			{
				in = null;
			}
		}
	}
}
