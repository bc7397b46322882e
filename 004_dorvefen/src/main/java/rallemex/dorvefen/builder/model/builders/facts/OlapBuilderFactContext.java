package rallemex.dorvefen.builder.model.builders.facts;

import rallemex.common.collection.CdAction;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The builder context as seen by the facts of one measure group: adds the cluster references of
 * the measure group (cube, measure group, build fact context) to the schema build context.
 */
public class OlapBuilderFactContext
{
	private final OlapBuilderContext builderContext;

	@Nullable
	private final OlapSchemaFactsBuilderStats stats;

	private final String measureGroupName;

	@Nullable
	private S_CubeRef cubeRef;

	@Nullable
	private S_MeasureGroupRef measureGroupRef;

	@Nullable
	private S_BuildFactContextRef clusterContextRef;

	public OlapBuilderFactContext( OlapBuilderContext builderContext, @Nullable OlapSchemaFactsBuilderStats stats, String measureGroupName )
	{
		this.builderContext = builderContext;
		this.stats = stats;
		this.measureGroupName = measureGroupName;
	}

	/**
	 * Creates the fact build context of the measure group on the cluster; nothing to do when the
	 * builder context runs without cluster (e.g. data table browsing).
	 */
	public void createClusterContext( OlapFactMeasureGroupBaseManager facts )
	{
		S_BuildSchemaContextRef buildContextRef = builderContext.getClusterContextRef();

		// Without a cluster build context, clusterContextRef stays null.
		if ( buildContextRef == null )
			return;

		// cubeRef and measureGroupRef are read on the next statement. They must have been set
		// through their setters before the reference is built.
		facts.setupClusterBuildFactContext( this );

		clusterContextRef = new S_BuildFactContextRef( buildContextRef, cubeRef, measureGroupRef, facts.rowFactAggregationType(), stats );

		getCluster().createBuildFactContext( clusterContextRef.createObjectInitData() );
	}

	public OlapBuilderContext getBuilderContext()
	{
		return builderContext;
	}

	public String getMeasureGroupName()
	{
		return measureGroupName;
	}

	@Nullable
	public OlapSchemaFactsBuilderStats getStats()
	{
		return stats;
	}

	public OlapSchema getSchema()
	{
		return builderContext.getSchema();
	}

	public OlapNameContext getNameContext()
	{
		return builderContext.getNameContext();
	}

	public IOlapContextLoggers getLoggers()
	{
		return builderContext.getLoggers();
	}

	public M_LocalCluster getCluster()
	{
		return builderContext.getCluster();
	}

	@Nullable
	public S_BuildSchemaContextRef getClusterBuildContextRef()
	{
		return builderContext.getClusterContextRef();
	}

	@Nullable
	public S_BuildFactContextRef getClusterContextRef()
	{
		return clusterContextRef;
	}

	public void setCubeRef( S_CubeRef cubeRef )
	{
		this.cubeRef = cubeRef;
	}

	public void setMeasureGroupRef( S_MeasureGroupRef measureGroupRef )
	{
		this.measureGroupRef = measureGroupRef;
	}

	public void setupPartitionForBackup( M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition )
	{
		builderContext.setupPartitionForBackup( measureGroup, partition );
	}

	public void forEachNoBaseMembers( OlapMember baseMember, CdAction<OlapMember> action )
	{
		builderContext.forEachNoBaseMembers( baseMember, action );
	}

	/**
	 * Member of the dimension for a fact key: looked up in the given levels (in order) or, with no
	 * level, in the levels of the fact indexing hierarchy from the deepest one up.
	 */
	@Nullable
	public OlapMember getMember( OlapDimension dimension, @Nullable OlapLevel[] levels, Object keyValue )
	{
		// When levels are given, only those are searched and the first match in array order wins.
		// An empty array returns null without falling back to the hierarchy.
		if ( levels != null )
		{
			for ( OlapLevel level : levels )
			{
				OlapMember member = level.lookupMemberByKeyValue( keyValue );

				if ( member != null )
					return member;
			}

			return null;
		}

		OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
		List<OlapLevel> hierarchyLevels = hierarchy.getLevels();

		// The deepest level is searched first, so a key found on several levels gives the lowest
		// member. For example, a key on both Month and Day gives the Day member. The All level is
		// never searched.
		for ( int idx = hierarchyLevels.size() - 1; idx >= 0; idx-- )
		{
			OlapLevel level = hierarchyLevels.get( idx );

			if ( level.isAll() )
				continue;

			OlapMember member = level.lookupMemberByKeyValue( keyValue );

			if ( member != null )
				return member;
		}

		return null;
	}
}
