package rallemex.dorvefen.builder;

import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * State of one unload-partitions command: the partitions actually removed.
 */
public class OlapBuilderUnloadPartitionsContext
{
	private final OlapBuilderContext builderContext;

	private final String command;

	/**
	 * Guarded by this object's monitor. Names are kept in registration order, duplicates included.
	 */
	private final List<String> unloadedPartitions = new ArrayList<>();

	public OlapBuilderUnloadPartitionsContext( OlapBuilderContext builderContext, String command )
	{
		this.builderContext = builderContext;
		this.command = command;
	}

	public OlapSchema getSchema()
	{
		// Read from the builder context on each call, not captured at construction.
		return builderContext.getSchema();
	}

	public Logger getSchemaLogger()
	{
		return builderContext.getLoggers().schema();
	}

	/**
	 * A removed partition is still written to the backup (as unloaded) when a backup is running.
	 */
	public void setupUnloadPartitionForBackup( M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition )
	{
		builderContext.setupUnloadPartitionForBackup( measureGroup, partition );
	}

	public String commandForLogsAndErrors()
	{
		return "[" + command + "]";
	}

	public synchronized void registerAsUnloadedPartition( String partitionName )
	{
		unloadedPartitions.add( partitionName );
	}

	public synchronized List<String> getUnloadedPartitions()
	{
		// Returns a copy, so callers can iterate it while other threads keep registering.
		return new ArrayList<>( unloadedPartitions );
	}
}
