package rallemex.dorvefen.builder.offline.write;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.offline.OlapBuilderOfflineSnapshot;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the offline snapshot of the schema being built: started with the build, filled with the
 * rows read from the tables, dropped on error, described (schema, timestamp) once the schema is
 * built. A snapshot without a name is named after the definition file and the time.
 */
public class OlapBuilderOfflineWriteHelper
{
	private final OlapBuilderContext context;

	private final OlapBuilderOfflineSnapshot snapshot;

	private long timestamp;

	public OlapBuilderOfflineWriteHelper( OlapBuilderContext context, IOlapEngineLoadSchemaParams params )
	{
		this.context = context;
		OlapEngineRequestContext requestContext = context.getRequestContext();
		// Only the name of the directory handed out by the engine component is kept, and it
		// becomes the snapshot's name.
		File directory = requestContext.getOlapEngineComponent().getOfflineSnapshotForWrite( requestContext.asRuntimeContext(), params.getOfflineSnapshot(), context.getSchema() );
		this.snapshot = new OlapBuilderOfflineSnapshot( context, directory.getName() );
	}

	/**
	 * The readers of the table, writing the rows they read into the snapshot.
	 */
	public <CONNECTION extends IOlapBuilderConnection> List<IOlapBuilderTableRowReader> recordRowReaders( IOlapBuilderDataTableDef<CONNECTION> table, List<IOlapBuilderTableRowReader> readers )
	{
		// Runs before any rows file of this table is opened, so the writers always find the
		// directory in place.
		snapshot.createDirectory();

		List<IOlapBuilderTableRowReader> writers = new ArrayList<>( readers.size() );

		// Reader order is kept: the writer wrapping reader idx writes to rows file idx of this
		// table, so each reader of a table gets its own file.
		for ( int idx = 0; idx < readers.size(); idx++ )
			writers.add( new OlapBuilderOfflineTableRowWriter<>( (IOlapBuilderTableRowReader<CONNECTION>) readers.get( idx ), snapshot.getTableRowsFile( table, idx ) ) );

		return writers;
	}

	public void onBuildStarted()
	{
		// Taken when the build starts, not when the snapshot is written. The same value goes to
		// the context and into the snapshot.
		timestamp = System.currentTimeMillis();
	}

	public void onError()
	{
		OlapLoggers.BUILDER.info( "[offline] build on error : dropping the snapshot [" + snapshot.getDirectory() + "]" );
		snapshot.delete();
	}

	public void onBuildSchemaDone()
	{
		context.setOfflineSnapshotTimestamp( timestamp );
	}

	public void onBuildDone( OlapSchema schema )
	{
		// Written only once the whole schema is built. If onBuildStarted was never called, the
		// timestamp written is 0.
		snapshot.write( schema.getName(), timestamp );
		OlapLoggers.BUILDER.info( "[offline] snapshot written [" + snapshot.getDirectory() + "]" );
	}
}
