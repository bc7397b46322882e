package rallemex.dorvefen.builder.offline.read;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.offline.OlapBuilderOfflineSnapshot;
import rallemex.dorvefen.olap.component.command.builtin.IOlapEngineLoadSchemaParams;

/**
 * Builds a schema from an offline snapshot: the snapshot must exist; the schema gets its
 * timestamp.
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
		if ( !snapshot.exists() )
			throw new OlapBuilderErrorException( OlapBuilderErrorCode.IO_ERROR, "missing offline snapshot [" + snapshot.getDirectory() + "]" );

		context.setOfflineSnapshotTimestamp( snapshot.readTimestamp() );
	}
}
