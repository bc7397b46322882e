package rallemex.dorvefen.builder.model.builders.bridge;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestoreContext;
import rallemex.dorvefen.cluster.master.backup.save.M_BackupContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The bridge maps of a schema, one per single bridge definition. Maps built by an incremental load
 * running with a backup are kept apart (diff) until committed, so the backup saves the delta only.
 */
public class OlapBridgeMapContainer
{
	/**
	 * save and restore share this name. A missing file on restore therefore means that nothing was
	 * saved.
	 */
	private static final String FILE_NAME = "bridges.icc-data";

	/**
	 * Shallow size of a container, computed on the first sizeOf and then reused by every instance.
	 * -1 means it is not computed yet.
	 */
	private static long SHALLOW_SIZE_OF = -1;

	private final Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> maps = new ConcurrentHashMap<>();

	/**
	 * Holds the maps filled by an incremental load until commitDiff merges them into maps.
	 */
	private final Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> mapsDiff = new ConcurrentHashMap<>();

	private static OlapSingleBridgeBaseMap create( OlapSingleBridgeDef definition )
	{
		// Exactly one key column gives the single key map. Any other count, zero included, gives
		// the multiple key map.
		return definition.getKeyCols().size() == 1 ? new OlapSingleBridgeSingleKeyMap( definition ) : new OlapSingleBridgeMultipleKeyMap( definition );
	}

	public OlapSingleBridgeBaseMap getOrCreateForSetup( OlapSingleBridgeDef definition )
	{
		return maps.computeIfAbsent( definition, OlapBridgeMapContainer::create );
	}

	@Nullable
	public OlapSingleBridgeBaseMap getForBuilding( @Nullable OlapSingleBridgeDef definition, boolean useIncrMap )
	{
		if ( definition == null )
			return null;

		// The map is created on first use, so an incremental load gets an empty diff map even when
		// maps already holds one for the same definition.
		return ( useIncrMap ? mapsDiff : maps ).computeIfAbsent( definition, OlapBridgeMapContainer::create );
	}

	@Nullable
	public OlapSingleBridgeDef lookupDefinition( String tableId, List<String> keyColNames, List<String> valColNames )
	{
		// Only committed maps are searched. Column names must match in order, e.g. [a, b] does not
		// match [b, a].
		for ( OlapSingleBridgeDef definition : maps.keySet() )
		{
			if ( definition.getTableId().equals( tableId ) && names( definition.getKeyCols() ).equals( keyColNames ) && names( definition.getValCols() ).equals( valColNames ) )
				return definition;
		}

		return null;
	}

	private static List<String> names( List<IOlapBuilderDataColumnDef> columns )
	{
		List<String> names = new ArrayList<>( columns.size() );

		for ( IOlapBuilderDataColumnDef column : columns )
			names.add( column.getName() );

		return names;
	}

	@SuppressWarnings( "unchecked" )
	public void commitDiff()
	{
		// A diff with no committed map for its definition is adopted as is, so the same instance
		// moves into maps.
		for ( OlapSingleBridgeBaseMap diff : mapsDiff.values() )
		{
			OlapSingleBridgeBaseMap map = maps.get( diff.getDefinition() );

			if ( map != null )
				map.commitDiff( diff );
			else
				maps.put( diff.getDefinition(), diff );
		}

		// Cleared after the merge so that the next incremental load starts with no pending diff.
		mapsDiff.clear();
	}

	public long sizeOf()
	{
		// Both sides empty gives 0, leaving out even the shallow size.
		if ( maps.isEmpty() && mapsDiff.isEmpty() )
			return 0;

		long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : ( SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf( this ) );

		for ( OlapSingleBridgeBaseMap map : maps.values() )
			size += map.sizeOf();

		for ( OlapSingleBridgeBaseMap map : mapsDiff.values() )
			size += map.sizeOf();

		return size;
	}

	public void clear()
	{
		maps.clear();
		mapsDiff.clear();
	}

	/**
	 * A full load saves all the maps, an incremental load the pending diff only; nothing is written
	 * when there is nothing to save.
	 */
	public void save( M_BackupContext context ) throws IOException
	{
		Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> toSave;

		S_BackupMode mode = context.getMode();

		if ( mode == S_BackupMode.FULL_LOAD )
			toSave = maps;
		else if ( mode == S_BackupMode.INCR_LOAD )
			toSave = mapsDiff;
		else
			return;

		// Checked before the file is opened, so nothing is written when the save is cancelled or
		// there is nothing to save.
		if ( context.isCancelling() || toSave.isEmpty() )
			return;

		long startMS = System.currentTimeMillis();

		OlapEngineBackupConfiguration configuration = context.getConfiguration();
		File file = new File( context.getBridgesDir(), FILE_NAME );

		S_BackupOutputStream out = new S_BackupOutputStream( configuration, file );
		try
		{
			out.writeInt( toSave.size() );

			for ( OlapSingleBridgeBaseMap map : toSave.values() )
			{
				// Once cancelled, the remaining maps are not written and the sync below is
				// skipped. The stream is still closed.
				if ( context.isCancelling() )
					break;

				map.save( context, out );
			}

			if ( !context.isCancelling() )
				out.sync();
		}
		finally
		{
			out.close();
		}

		OlapLoggers.BACKUP.info( "[backup] saved bridges for schema [" + context.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx( startMS ) + " ]" );
	}

	public void restore( M_RestoreContext context ) throws IOException
	{
		S_BackupMode mode = context.getMode();

		if ( mode != S_BackupMode.FULL_LOAD && mode != S_BackupMode.INCR_LOAD )
			return;

		if ( context.isCancelling() )
			return;

		File file = new File( context.getBridgesDir(), FILE_NAME );

		if ( !file.exists() )
			return;

		// A full load restore puts the maps straight into maps, replacing entries by definition.
		// An incremental one goes through mapsDiff and is merged by commitDiff, as after a live
		// incremental load.
		Map<OlapSingleBridgeDef, OlapSingleBridgeBaseMap> target = mode == S_BackupMode.FULL_LOAD ? maps : mapsDiff;

		S_BackupInputStream in = new S_BackupInputStream( context.getConfiguration(), file );
		try
		{
			int count = in.readInt();

			for ( int ii = 0; ii < count && !context.isCancelling(); ii++ )
			{
				OlapSingleBridgeBaseMap map = OlapSingleBridgeBaseMap.restore( context, in );
				target.put( map.getDefinition(), map );
			}

			if ( target == mapsDiff )
				commitDiff();

			in.sync();
		}
		finally
		{
			in.closeQuietly();
		}
	}
}
