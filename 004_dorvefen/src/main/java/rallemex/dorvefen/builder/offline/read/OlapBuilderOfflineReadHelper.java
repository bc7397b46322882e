package rallemex.dorvefen.builder.offline.read;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.offline.OlapBuilderOfflineSnapshot;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a schema from an offline snapshot: the snapshot must exist; the schema gets its
 * timestamp and the tables are read from the rows the snapshot keeps, not from their data source.
 */
public class OlapBuilderOfflineReadHelper
{
	private final OlapBuilderContext context;

	private final OlapBuilderOfflineSnapshot snapshot;

	public OlapBuilderOfflineReadHelper( OlapBuilderContext context, IOlapEngineLoadSchemaParams params )
	{
		this.context = context;
		this.snapshot = new OlapBuilderOfflineSnapshot( context, params.getOfflineSnapshot() );
	}

	public OlapBuilderOfflineSnapshot getSnapshot()
	{
		return snapshot;
	}

	public void onBuildStarted()
	{
		// A missing snapshot fails the build at its start, before any table is read.
		if ( !snapshot.exists() )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.IO_ERROR, "missing offline snapshot [" + snapshot.getDirectory() + "]" );

		// The schema gets the creation time of the snapshot, not the time of this build.
		context.setOfflineSnapshotTimestamp( snapshot.readTimestamp() );
	}

	/**
	 * A reader of the rows the snapshot keeps for each row reader of the table when it was written.
	 */
	public <CONNECTION extends IOlapBuilderConnection> List<IOlapBuilderTableRowReader> createRowReaders( IOlapBuilderDataTableDef<CONNECTION> table )
	{
		List<IOlapBuilderTableRowReader> readers = new ArrayList<>();

		// Readers are found from index 0 up to the first missing file; a table without file 0 gets
		// no reader and so no rows.
		for ( int idx = 0; snapshot.getTableRowsFile( table, idx ).isFile(); idx++ )
			readers.add( new OlapBuilderOfflineTableRowReader<>( table, snapshot.getTableRowsFile( table, idx ) ) );

		return readers;
	}
}
