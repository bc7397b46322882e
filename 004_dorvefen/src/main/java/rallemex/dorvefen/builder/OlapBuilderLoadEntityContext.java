package rallemex.dorvefen.builder;

import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * State of one load command (partitions, measure groups) while the freshly loaded facts are
 * adopted by the running schema: which partitions are new, which are reloaded.
 */
public abstract class OlapBuilderLoadEntityContext
{
	protected final OlapSchema schema;

	private final String command;

	private final Logger schemaLogger;

	/**
	 * Guarded by this object's monitor, like reloadedPartitions. Names are kept in registration
	 * order, and a duplicate name is kept as a second entry.
	 */
	private final List<String> newPartitions = new ArrayList<>();

	private final List<String> reloadedPartitions = new ArrayList<>();

	protected OlapBuilderLoadEntityContext( OlapSchema schema, String command, Logger schemaLogger )
	{
		this.schema = schema;
		this.command = command;
		this.schemaLogger = schemaLogger;
	}

	/**
	 * Lets callers tell a measure group load from a partition load without checking the subclass.
	 */
	public abstract boolean isLoadMeasureGroup();

	public OlapSchema getSchema()
	{
		return schema;
	}

	public Logger getSchemaLogger()
	{
		return schemaLogger;
	}

	public String commandForLogsAndErrors()
	{
		return "[" + command + "]";
	}

	public synchronized void registerAsNewPartition( String partitionName )
	{
		newPartitions.add( partitionName );
	}

	public synchronized void registerAsReLoadedPartition( String partitionName )
	{
		reloadedPartitions.add( partitionName );
	}

	/**
	 * Returns a copy, so callers can iterate it while other threads keep registering partitions.
	 */
	public synchronized List<String> getNewPartitions()
	{
		return new ArrayList<>( newPartitions );
	}

	public synchronized List<String> getReLoadedPartitions()
	{
		return new ArrayList<>( reloadedPartitions );
	}

	/**
	 * Moves the unresolved rows collected by the load (PHASE I manager of the builder context) into
	 * the schema's manager; a null partition key adopts the rows of the whole measure group.
	 */
	public void adoptUnresolvedRows1( OlapBuilderContext bContext, M_FactsLocalMeasureGroupManager measureGroup, @Nullable IOlapBuilderTablePartitionKey partitionKey )
	{
		OlapUnresolvedRowsManager loaded = bContext.getUnresolvedRows();

		// This load collected no unresolved rows, so there is nothing to adopt and the schema's
		// rows are left as they are.
		if ( loaded == null )
			return;

		schema.getUnresolvedRowsManager().adoptUnresolvedRows( loaded, measureGroup.getCube(), measureGroup.getFactsDefinition(), partitionKey );
	}

	/**
	 * A measure group reload replaces all its rows: the unresolved rows kept so far are dropped.
	 */
	public void adoptUnresolvedRowsRemoveMeasureGroup( OlapBuilderContext bContext, M_FactsLocalMeasureGroupManager measureGroup )
	{
		schema.getUnresolvedRowsManager().removeUnresolvedRows( measureGroup.getCube(), measureGroup.getFactsDefinition() );
	}
}
