package rallemex.dorvefen.builder.offline;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * An offline snapshot of a schema: a directory of the offline directory holding the description of
 * the snapshot (schema, creation timestamp) and the rows the load read from each table (one file per
 * row reader of the table).
 */
public class OlapBuilderOfflineSnapshot
{
	private static final String INFO_FILE = "snapshot.properties";

	private static final String SCHEMA = "schema";

	private static final String TIMESTAMP = "timestamp";

	private static final String ROWS = ".rows";

	private final File directory;

	public OlapBuilderOfflineSnapshot( OlapBuilderContext context, String snapshotName )
	{
		File offlineDirectory = context.getRequestContext().asRuntimeContext().getDirectoriesResolved().getOfflineDirectory();
		this.directory = new File( offlineDirectory, snapshotName );
	}

	public File getDirectory()
	{
		return directory;
	}

	/**
	 * The file of the rows of the reader (by its position) of the table.
	 */
	public File getTableRowsFile( IOlapBuilderDataTableDef<?> table, int reader )
	{
		// For example reader 2 of a table whose id toFileName keeps as sales gives sales.2.rows;
		// readers must be numbered from 0 without gaps to be found again.
		return new File( directory, CdVFileSystem.toFileName( table.getId() ) + "." + reader + ROWS );
	}

	public boolean exists()
	{
		// A snapshot counts only once its info file exists; a directory holding row files alone
		// does not.
		return new File( directory, INFO_FILE ).isFile();
	}

	public void createDirectory()
	{
		if ( !directory.isDirectory() && !directory.mkdirs() )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.IO_ERROR, "could not create the offline snapshot directory [" + directory + "]" );
	}

	public void write( String schemaName, long timestamp )
	{
		Properties info = new Properties();
		info.setProperty( SCHEMA, schemaName );
		info.setProperty( TIMESTAMP, Long.toString( timestamp ) );

		// The directory is made before the info file is opened, as the output stream does not
		// create it.
		createDirectory();

		try ( OutputStream out = new FileOutputStream( new File( directory, INFO_FILE ) ) )
		{
			info.store( out, "offline snapshot" );
		}
		catch ( IOException ex )
		{
			throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
		}
	}

	/**
	 * The creation timestamp of the snapshot.
	 */
	public long readTimestamp()
	{
		Properties info = new Properties();

		try ( InputStream in = new FileInputStream( new File( directory, INFO_FILE ) ) )
		{
			info.load( in );
		}
		catch ( IOException ex )
		{
			throw new OlapBuilderErrorException( ex, OlapBuilderErrorCode.IO_ERROR, ex.toString() );
		}

		// The timestamp is kept as decimal text; a file without it makes parseLong fail.
		return Long.parseLong( info.getProperty( TIMESTAMP ) );
	}

	public void delete()
	{
		// Only files directly in the directory are removed; the directory itself goes last, as it
		// must be empty to be deleted.
		File[] files = directory.listFiles();

		if ( files != null )
			for ( File file : files )
				file.delete();

		directory.delete();
	}
}
