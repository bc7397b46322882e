package rallemex.dorvefen.builder.offline.write;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.offline.OlapBuilderOfflineSnapshot;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * Writes the offline snapshot of the schema being built: started with the build, dropped on error,
 * described (schema, timestamp) once the schema is built.
 */
public class OlapBuilderOfflineWriteHelper
{
	private final OlapBuilderContext context;

	private final OlapBuilderOfflineSnapshot snapshot;

	private long timestamp;

	public OlapBuilderOfflineWriteHelper( OlapBuilderContext context, IOlapEngineLoadSchemaParams params )
	{
		this.context = context;
		this.snapshot = new OlapBuilderOfflineSnapshot( context, params.getOfflineSnapshot() );
	}

	public void onBuildStarted()
	{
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
		snapshot.write( schema.getName(), timestamp );
		OlapLoggers.BUILDER.info( "[offline] snapshot written [" + snapshot.getDirectory() + "]" );
	}
}
