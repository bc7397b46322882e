/*
 * Keeps the node's three registries (build schema contexts, active schemas and MDX sessions) and
 * routes each cluster call to the object that does the work. Each registry is a plain HashMap that
 * is read and written only while synchronized on that map, and each method takes only one of the
 * three map locks at a time. Loading runs in this order: createBuildSchemaContext registers a
 * build context, fact contexts, partitions and rows are fed through it, and activateSchema then
 * moves its schema into the active registry. The load-outcome callbacks then drop the build
 * contexts for that schema. Query calls resolve a session, then a statement, request, crossjoin or
 * set-evaluator context within it, and hand the work to the schema that context returns. Most
 * resolve helpers first try the object a ref already carries and fall back to the map lookup only
 * when the ref carries nothing.
 */
package rallemex.dorvefen.cluster.node.engine;

import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdSystemUtils;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.dorvefen.cluster.node.context.N_ApplicationContext;
import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinContext;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.context.N_MdxSessionContext;
import rallemex.dorvefen.cluster.node.context.N_MdxStatementRequestContext;
import rallemex.dorvefen.cluster.node.context.N_SetEvaluatorContext;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.node.facts.N_NonEmptyCacheContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.node.schema.N_Schema;
import rallemex.dorvefen.cluster.shared.common.S_MemberList;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_FastCrossjoinContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxSessionContextRef;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_MdxStatementRequestContextRef;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextInitData;
import rallemex.dorvefen.cluster.shared.context.S_SetEvaluatorContextRef;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.perms.S_FactPermsDef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextInitData;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CategoryDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Receives schema lifecycle callbacks as an N_CacheEventListener. Every overridden callback first
 * forwards the event to appContext and only then adjusts the local registries, if it changes them
 * at all.
 */
public class N_OlapEngine
    implements N_CacheEventListener
{

    /**
     * Shared node services, handed to every build schema context and MDX session context this
     * engine creates.
     */
    private final N_ApplicationContext appContext;
    /**
     * Build contexts in progress, keyed by their own ref and not by schema; several may point at
     * the same schema. Entries are added only by createBuildSchemaContext and removed by
     * activateSchema or deleteBuildSchemaContext.
     */
    private final Map<S_BuildSchemaContextRef, N_BuildSchemaContext> buildContexts =
        new HashMap<S_BuildSchemaContextRef, N_BuildSchemaContext>();   
    /**
     * Active schemas that queries and partition operations can reach. An entry is published by
     * activateSchema and removed by onSchemaUnloaded or onSchemaLoadedOnError.
     */
    private final Map<S_SchemaRef, N_Schema> schemas =
        new HashMap<S_SchemaRef, N_Schema>();
    /**
     * Open MDX sessions keyed by the ref the session context reports. Statement, request and
     * evaluator contexts are held inside each session, not here.
     */
    private final Map<S_MdxSessionContextRef, N_MdxSessionContext> mdxSessions = 
        new HashMap<S_MdxSessionContextRef, N_MdxSessionContext>();


    public N_OlapEngine(N_ApplicationContext appContext)
    {
        this.appContext = appContext;
    }

    
    /**
     * The schema is looked up under the map lock, but the lock is released before the schema is
     * called, so a slow phase step does not hold up other registry access. A schema that is not
     * active is treated as an internal error and the command is not run.
     */
    public void onSchemaStartedPhaseI(S_SchemaRef schemaRef, String command)
    {
        N_Schema schema;
        synchronized (schemas)
        {
            schema = schemas.get(schemaRef);
        }
        if (schema == null)
        {
            throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for onSchemaStartedPhaseI(" + command + ")");
        }
        schema.onSchemaStartedPhaseI(command);
    }
    
    
    public void onSchemaStartedPhaseII(S_SchemaRef schemaRef, String command)
    {
        N_Schema schema;
        synchronized (schemas)
        {
            schema = schemas.get(schemaRef);
        }
        if (schema == null)
        {
            throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for onSchemaStartedPhaseII(" + command + ")");
        }
        schema.onSchemaStartedPhaseII(command);
    }
    
    
    /**
     * Drops every build context built for this schema. Passing false means their schemas are not
     * asked to clean up resources, because the loaded schema stays in use.
     */
    @Override
    public void onSchemaLoadedDone(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaLoadedDone(schemaRef);
    	deleteBuildSchemaContext(schemaRef, false);
    }    
    
    
    /**
     * Same handling as onSchemaLoadedDone: forward the event, then drop the schema's build
     * contexts without resource cleanup.
     */
    @Override
    public void onSchemaLoaded(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaLoaded(schemaRef);
    	deleteBuildSchemaContext(schemaRef, false);
    }

    
    /**
     * Passing true makes deleteBuildSchemaContext call cleanupResources once on each distinct
     * schema held by the dropped build contexts. The active entry for the ref, if any, is then
     * also removed and unloaded, so no failed schema stays reachable for queries.
     */
    @Override
    public void onSchemaLoadedOnError(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaLoadedOnError(schemaRef);
    	deleteBuildSchemaContext(schemaRef, true);
    	
    	// Removal happens under the lock, and onSchemaUnloaded runs after it is released. A ref
    	// with no active schema is skipped rather than treated as an error.
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.remove(schemaRef);
    	}
    	if (schema != null)
    	{
    		schema.onSchemaUnloaded();
    	}
    }

    
    /**
     * Unlike the other handlers, this leaves the build contexts registered. It only asks their
     * distinct schemas to release resources.
     */
    public void onSchemaLoadedOnErrorCleanup(S_SchemaRef schemaRef)
    {
    	deleteBuildSchemaContextCleanup(schemaRef);
    }

    
    /**
     * A successful incremental load keeps the active schema as is and only removes the build
     * contexts used to produce it.
     */
    @Override
    public void onSchemaIncrLoaded(S_SchemaRef schemaRef)
    {
        appContext.onSchemaIncrLoaded(schemaRef);
        deleteBuildSchemaContext(schemaRef, false);
    }

    
    /**
     * The error path removes build contexts the same way, with cleanup off, and leaves the active
     * schema registered.
     */
    @Override
    public void onSchemaIncrLoadedOnError(S_SchemaRef schemaRef)
    {
        appContext.onSchemaIncrLoadedOnError(schemaRef);
        deleteBuildSchemaContext(schemaRef, false);
    }


    /**
     * Only forwarded. Build contexts and the active schema are not touched here.
     */
    @Override
    public void onSchemaPartitionsUnloaded(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaPartitionsUnloaded(schemaRef);
    }

    
    /**
     * Build contexts are removed before the schema is notified, and the schema must still be
     * active at that point or an internal error is thrown.
     */
    @Override
    public void onSchemaPartitionsLoaded(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaPartitionsLoaded(schemaRef);
    	deleteBuildSchemaContext(schemaRef, false);
    	
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for partitions loaded");
    	}
    	schema.onSchemaPartitionsLoaded();
    }

    
    /**
     * Mirrors onSchemaPartitionsLoaded but calls the schema's error hook. A missing active schema
     * is an internal error here as well.
     */
    @Override
    public void onSchemaPartitionsLoadedOnError(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaPartitionsLoadedOnError(schemaRef);
    	deleteBuildSchemaContext(schemaRef, false);
    	
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for partitions loaded on error");
    	}
    	schema.onSchemaPartitionsLoadedOnError();
    }
    
    
    /**
     * Only forwarded to appContext.
     */
    @Override
    public void onSchemaScriptStatementApplied(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaScriptStatementApplied(schemaRef);
    }    
    
    
    /**
     * appContext hears of the unload before the schema is removed. Calling this again for the same
     * ref finds nothing and only repeats the forward.
     */
    @Override
    public void onSchemaUnloaded(S_SchemaRef schemaRef)
    {
    	appContext.onSchemaUnloaded(schemaRef);
    	
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.remove(schemaRef);
    	}
    	if (schema != null)
    	{
    		schema.onSchemaUnloaded();
    	}
    }
    
 
    @Override
    public void onSchemaSecurityAllPermissionsRemoved(S_SchemaRef schemaRef)
    {
        appContext.onSchemaSecurityAllPermissionsRemoved(schemaRef);
    }
    

    /**
     * Only forwarded. The role name and new permission definition go to appContext unchanged.
     */
    @Override
    public void onSchemaSecurityPermissionsSwitched(S_SchemaRef schemaRef, String roleName, S_FactPermsDef newPerms)
    {
        appContext.onSchemaSecurityPermissionsSwitched(schemaRef, roleName, newPerms);
    }
    

    /**
     * The argument is passed through unchanged to CdSystemUtils.callGC.
     */
    public void callGC(long ms)
    {
    	CdSystemUtils.callGC(ms);
    }
    
    
    /**
     * Builds the context and registers it under data.getRef(). A ref that is already registered
     * raises an internal error.
     */
    public void createBuildSchemaContext(S_BuildSchemaContextInitData data)
    {
    	N_Schema schema;
    	// A FULL_LOAD does not depend on any active schema, so the context receives null here.
    	if (data.getKind() == S_BuildSchemaContextKind.FULL_LOAD)
    	{
    		schema = null;
    	}
    	else
    	{
	    	// Any other kind works against a schema that is already active. It is found through
	    	// the ref of the schema definition carried in the init data and must exist, or an
	    	// internal error is thrown.
	    	S_SchemaDef schemaDef = data.getSchemaDef();
	    	S_SchemaRef schemaRef = schemaDef.getRef();
	    	
	    	synchronized (schemas)
	    	{
	    		schema = schemas.get(schemaRef);
	    	}
	    	if (schema == null)
	    	{
	    	    throw new RuntimeException("internal error: missing schema ( " + schemaDef.getName() + " )");
	    	}
    	}
    	
    	// The context is constructed before the registry lock is taken, so its constructor runs
    	// without holding buildContexts.
    	N_BuildSchemaContext context = new N_BuildSchemaContext(appContext, data, schema);
    	synchronized (buildContexts)
    	{
    		S_BuildSchemaContextRef ref = data.getRef();
			N_BuildSchemaContext prev = buildContexts.put(ref, context);
			if (prev != null)
			{
				throw new RuntimeException("internal error: duplicated build schema context setup [" + ref + "] [" + prev + "]");
			}
    	}
    }

  
    /**
     * Fact contexts live inside their build schema context. The engine only finds that owner and
     * delegates to it.
     */
    public void createBuildFactContext(S_BuildFactContextInitData data)
    {
    	S_BuildSchemaContextRef buildSchemaContextRef = data.getBuildSchemaContextRef();
    	N_BuildSchemaContext buildSchemaContext = resolveBuildSchemaContext(buildSchemaContextRef);
    	buildSchemaContext.createFactContext(data);
    }
    
    
    /**
     * Delegates to the build schema context, which must be registered here or be carried by the
     * ref.
     */
    public void restoreFacts(S_BuildSchemaContextRef contextRef)
    {
    	N_BuildSchemaContext context = resolveBuildSchemaContext(contextRef);
    	context.restoreFacts();
    }
  
    
    /**
     * resolveBuildFactContext tries the fact context ref first, so the build schema ref is used
     * only when the fact ref carries no object.
     */
    public void createPartition
    (
        S_BuildSchemaContextRef buildContextRef, 
        S_BuildFactContextRef contextRef, 
        S_FactPageRef factPageRef, 
        int backupID,
        String nameForStats
    )
    {
    	N_BuildFactContext buildFactContext = resolveBuildFactContext(buildContextRef, contextRef);
    	buildFactContext.createPartition(factPageRef, backupID, nameForStats);
    }
    
    
    /**
     * Resolves the fact context again on every row, then passes the members, measure members and
     * values through unchanged.
     */
    public void addFactRow
    (
        S_BuildSchemaContextRef buildContextRef, 
        S_BuildFactContextRef contextRef, 
        S_FactPageRef factPageRef, 
        S_MemberList members, 
        OlapMeasureMember[] measureMembers, 
        Object[] values
    )
    {
    	N_BuildFactContext buildFactContext = resolveBuildFactContext(buildContextRef, contextRef);
    	buildFactContext.addFactRow(factPageRef, members, measureMembers, values);
    }    

    
    /**
     * Batch form of addFactRow: one resolve, then the whole batch info goes to the fact context.
     */
    public void addFactRows
    (
        S_BuildSchemaContextRef buildContextRef, 
        S_BuildFactContextRef contextRef, 
        N_FactPageBatchInfo info
    )
    {
        N_BuildFactContext buildFactContext = resolveBuildFactContext(buildContextRef, contextRef);
        buildFactContext.addFactRows(info);
    }
    
    
    /**
     * Dimension updates for incremental and hollow loads go to the build schema context, which
     * must still be registered.
     */
    public void onDimensionChanged
    (
        S_BuildSchemaContextRef contextRef, 
        S_IncrLoadDimensionUpdateDef incrLoadUpdate,
        S_HollowUpdate hollowUpdate
    )
    {
    	N_BuildSchemaContext context = resolveBuildSchemaContext(contextRef);
    	context.onDimensionChanged(incrLoadUpdate, hollowUpdate);
    }
    
    
    /**
     * Delegates the per-partition completion to the build schema context.
     */
    public void onProcessTablePartitionCompleted
    (
        S_BuildSchemaContextRef contextRef, 
        S_MeasureGroupRef measureGroupRef, 
        S_FactPageRef factPageRef
    )
    {
    	N_BuildSchemaContext context = resolveBuildSchemaContext(contextRef);
    	context.onProcessTablePartitionCompleted(measureGroupRef, factPageRef);
    }
    
    
    /**
     * Delegates with the indexing hierarchies chosen by the caller.
     */
    public void onProcessFactsCompleted
    (
        S_BuildSchemaContextRef contextRef, 
        S_MeasureGroupRef measureGroupRef, 
        S_HierarchyDimensionality indexingHierarchies
    )
    {
    	N_BuildSchemaContext context = resolveBuildSchemaContext(contextRef);
    	context.onProcessFactsCompleted(measureGroupRef, indexingHierarchies);
    }

    
    /**
     * Incremental-load counterpart of onProcessFactsCompleted. It carries no indexing hierarchies.
     */
    public void onIncrLoadProcessFactsCompleted
    (
        S_BuildSchemaContextRef contextRef, 
        S_MeasureGroupRef measureGroupRef
    )
    {
    	N_BuildSchemaContext context = resolveBuildSchemaContext(contextRef);
    	context.onIncrLoadProcessFactsCompleted(measureGroupRef);
    }

    
    /**
     * Moves the schema from the build context into the active registry. The build context is
     * removed first, under its own lock, and the schema is then put under the schema ref the
     * context reports. This replaces any schema already registered for that ref. An unknown build
     * ref does nothing.
     */
    public void activateSchema(S_BuildSchemaContextRef contextRef)
    {
    	N_BuildSchemaContext context;
    	synchronized (buildContexts)
    	{
    		context = buildContexts.remove(contextRef);
    	}
    	
    	if (context != null)
    	{
    		S_SchemaRef schemaRef = context.getSchemaRef();
    		N_Schema schema = context.getSchema();
    		
	    	synchronized (schemas)
	    	{
	    		schemas.put(schemaRef, schema);
	    	}
    	}
    }

    
    /**
     * The remaining schema-scoped maintenance calls all follow the same pattern: lookup under the
     * schemas lock, internal error if the schema is not active, then delegation after the lock is
     * released.
     */
    public void clearOnIncrLoadFullReload
    ( 
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef 
    )
    {
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for clear-on-incr-load-full-reload");
    	}
    	schema.clearOnIncrLoadFullReload(cubeRef, measureGroupRef);
    }


    /**
     * Unloads the listed partitions of one measure group. The list is passed to the schema
     * unchanged.
     */
    public void unloadPartitions
    ( 
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef, 
        List<S_FactPageRef> partitionRefs 
    )
    {
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for unloading partitions");
    	}
    	schema.unloadPartitions(cubeRef, measureGroupRef, partitionRefs);
    }
    
    
    /**
     * Removes a whole measure group from the active schema.
     */
    public void unloadMeasureGroup
    ( 
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef 
    )
    {
        N_Schema schema;
        synchronized (schemas)
        {
            schema = schemas.get(schemaRef);
        }
        if (schema == null)
        {
            throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for unloading measure group");
        }
        schema.unloadMeasureGroup(cubeRef, measureGroupRef);
    }
    
    
    /**
     * The nullable partition is passed as is, so the schema decides what a null partition means.
     */
    public void adoptPartitions
    ( 
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef, 
        @Nullable S_FactPageRef partition,
        S_FactPageRef loadedPartition
    )
    {
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for adopting partitions");
    	}
    	schema.adoptPartitions(cubeRef, measureGroupRef, partition, loadedPartition);
    }

    
    /**
     * Fills the caller's info object through the schema. The error message names the partition
     * because the lookup is made on its behalf.
     */
    public void getInformationForPerformanceTests
    ( 
        OlapSchemaInformationForTests info,
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef, 
        S_FactPageRef partitionRef
    )
    {
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for partition index [" + partitionRef + "]");
    	}
    	schema.getInformationForPerformanceTests(info, cubeRef, measureGroupRef, partitionRef);
    }

    
    /**
     * Writes the partition index to the given file through the schema.
     */
    public void dumpIndex
    ( 
        File out,
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef, 
        S_FactPageRef partitionRef
    )
    {
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for partition index [" + partitionRef + "]");
    	}
    	schema.dumpIndex(out, cubeRef, measureGroupRef, partitionRef);
    }


    /**
     * The stats context, per-level stats, partition stats list and dimension set all belong to the
     * caller and are handed straight to the schema.
     */
    public void createPartitionStats
    (
        OlapStatsContext context, 
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef, 
        S_FactPageRef partitionRef, 
        OlapFactsLevelsBitmapsStats statsPerLevel, 
        List<OlapFactsPartitionStats> partitionsStats, 
        Set<OlapDimension> dimensions__
    )
    {
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for partition stats [" + partitionRef + "]");
    	}
    	schema.createPartitionStats(context, cubeRef, measureGroupRef, partitionRef, statsPerLevel, partitionsStats, dimensions__);
    }
    
    
    /**
     * Incremental-load variant. Only the partition stats list is passed to the schema.
     */
    public void createIncrLoadPartitionStats
    (
        S_SchemaRef schemaRef, 
        S_CubeRef cubeRef, 
        S_MeasureGroupRef measureGroupRef, 
        S_FactPageRef partitionRef, 
        List<OlapFactsPartitionStats> partitionsStats 
    )
    {
    	N_Schema schema;
    	synchronized (schemas)
    	{
    		schema = schemas.get(schemaRef);
    	}
    	if (schema == null)
    	{
    		throw new RuntimeException("internal error: missing schema [" + schemaRef + "] for incr. load partition stats [" + partitionRef + "]");
    	}
    	schema.createIncrLoadPartitionStats(cubeRef, measureGroupRef, partitionRef, partitionsStats);
    }
   
    
    /**
     * The size is read under the lock, but sessions may be created or deleted right after it
     * returns.
     */
    public int getMdxSessionCount()
    {
    	int size;
    	synchronized (mdxSessions)
    	{
    		size = mdxSessions.size();
    	}
    	return size;
    }
    
    
    /**
     * The session is keyed by the ref the new context reports, not by a ref read from the init
     * data. The duplicate check runs before put, so an existing session is kept and the newly
     * built context is discarded when the exception is thrown.
     */
    public void createMdxSessionContext(S_MdxSessionContextInitData data)
    {
    	N_MdxSessionContext ctxt = new N_MdxSessionContext(appContext, data);
    	synchronized (mdxSessions)
    	{
    		S_MdxSessionContextRef ref = ctxt.getRef();
    		if (mdxSessions.containsKey(ref))
    		{
    			throw new RuntimeException("internal error: existing MDX session context [" + ref + "]");
    		}
    		mdxSessions.put(ref, ctxt);
    	}
    }

    
    /**
     * An unknown ref is silently ignored. Lookups through this map can no longer reach contexts
     * held inside the removed session, but a ref that carries its referenced object still resolves
     * through the shortcut in the resolve helpers.
     */
    public void deleteMdxSessionContext(S_MdxSessionContextRef sessionContextRef)
    {
    	synchronized (mdxSessions)
    	{
    		mdxSessions.remove(sessionContextRef);
    	}
    }

    
    /**
     * Both the session and the active schema must exist. The schema is resolved once here and
     * handed to the session, which builds the statement context against it.
     */
    public void createMdxStatementRequestContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextInitData data
    )
    {
    	N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    	
    	S_SchemaRef schemaRef = data.getSchemaRef();
    	N_Schema schema = resolveSchema(schemaRef);
    	
    	sessionContext.createMdxStatementRequestContext(schema, data);
    }

    
    /**
     * The session must exist. Removing the statement itself is left to the session.
     */
    public void deleteMdxStatementRequestContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef mdxStatementContextRef
    )
    {
    	N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    	sessionContext.deleteMdxStatementRequestContext(mdxStatementContextRef);   
    }
  
    
    /**
     * No schema is passed, so whatever schema the request context uses must come from the session
     * or the init data.
     */
    public void createMdxRequestContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxRequestContextInitData data
    )
    {
    	N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    	sessionContext.createMdxRequestContext(data);    	
    }

    
    /**
     * Created inside the session. It is later found through resolveFastCrossjoinContext using the
     * statement ref.
     */
    public void createFastCrossjoinContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_FastCrossjoinContextInitData data
    )
    {
    	N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    	sessionContext.createFastCrossjoinContext(data);
    }
    
    
    /**
     * Created inside the session. It is later found through the session, then the request context,
     * then the set-evaluator ref.
     */
    public void createSetEvaluatorContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_SetEvaluatorContextInitData data
    )
    {
    	N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    	sessionContext.createSetEvaluatorContext(data);
    }

    
    /**
     * All three enclosing refs are passed on, so the session can locate the owning request before
     * removing the evaluator.
     */
    public void deleteSetEvaluatorContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef mdxStatementContextRef,
        S_MdxRequestContextRef mdxRequestContextRef,
        S_SetEvaluatorContextRef contextRef
    )
    {
    	N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    	sessionContext.deleteSetEvaluatorContext(mdxStatementContextRef, mdxRequestContextRef, contextRef);
    }
    
    
    /**
     * Categories can be defined at three scopes: schema-wide here, per session, or per statement.
     * The scope is chosen by which object receives the definition.
     */
    public void createSchemaCategory
    (
        S_SchemaRef schemaRef, 
        S_CategoryDef category,
        List<S_CategoryDef> children
    )
    {
        N_Schema schema = resolveSchema(schemaRef);
        schema.createCategory(category, children);
    }
    
    
    /**
     * Both the schema and the session must exist. The category is stored on the session and built
     * against the given schema.
     */
    public void createSessionCategory
    (
        S_SchemaRef schemaRef, 
        S_MdxSessionContextRef sessionContextRef,
        S_CategoryDef category,
        List<S_CategoryDef> children
    )
    {
        N_Schema schema = resolveSchema(schemaRef);
        N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
        sessionContext.createCategory(schema, category, children);
    }
    

    /**
     * Stored on the statement context, so it is visible only to that statement's work. The schema
     * is still resolved by ref and must be active.
     */
    public void createRequestCategory
    (
        S_SchemaRef schemaRef, 
        S_MdxSessionContextRef sessionContextRef,
        S_MdxStatementRequestContextRef mdxStatementContextRef,
        S_CategoryDef category,
        List<S_CategoryDef> children
    )
    {
        N_Schema schema = resolveSchema(schemaRef);
        N_MdxStatementRequestContext mdxStatementRequestContext = resolveMdxStatementRequestContext(sessionContextRef, mdxStatementContextRef);
        mdxStatementRequestContext.createCategory(schema, category, children);
    }
    
    
    /**
     * Sub-cubes are stored on the statement context. evalTuple later turns the refs it is given
     * into these definitions through the request context.
     */
    public void createRequestSubCube
    (
        S_MdxSessionContextRef sessionContextRef,
        S_MdxStatementRequestContextRef mdxStatementContextRef,
        S_RequestSubCubeDef subCube
    )
    {
        N_MdxStatementRequestContext mdxStatementRequestContext = resolveMdxStatementRequestContext(sessionContextRef, mdxStatementContextRef);
        mdxStatementRequestContext.createRequestSubCube(subCube);
    }

    
    /**
     * Multi-measure overload. The schema comes from the resolved request context, not from any
     * schema ref, so evaluation uses the schema that request was created with. A null subCubeRefs
     * list is handed to resolveRequestSubCubes unchanged.
     */
    public OlapScalarEntity evalTuple
    (
        S_MdxSessionContextRef sessionContextRef,
        S_MdxStatementRequestContextRef mdxStatementContextRef,
        S_MdxRequestContextRef mdxRequestContextRef,
        N_DrillthroughContext dtContext,
        S_MeasureGroupRef measureGroupRef,
        S_MeasureRef[] measureRefs, 
        OlapAggregationType aggregationType,
        S_FactTupleDef tupleDef,
        @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
        @Nullable S_VisualTotalsDef visualTotals,
        @Nullable List<S_RequestSubCubeRef> subCubeRefs
    )
    {
    	N_MdxRequestContext mdxRequestContext = resolveMdxRequestContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef);
    	List<S_RequestSubCubeDef> subCubes = mdxRequestContext.resolveRequestSubCubes(subCubeRefs);
    	N_Schema schemaContext = mdxRequestContext.getSchemaContext();
    	return schemaContext.evalTuple(mdxRequestContext, dtContext, measureGroupRef, tupleDef, measureRefs, aggregationType, overwrittenHierarchies, visualTotals, subCubes);
    }

    /**
     * Single-measure overload. Apart from passing one measure ref, it resolves the request context
     * and sub-cubes in the same way as the array form.
     */
    public OlapScalarEntity evalTuple
    (
        S_MdxSessionContextRef sessionContextRef,
        S_MdxStatementRequestContextRef mdxStatementContextRef,
        S_MdxRequestContextRef mdxRequestContextRef,
        N_DrillthroughContext dtContext,
        S_MeasureGroupRef measureGroupRef,
        S_MeasureRef measureRef, 
        OlapAggregationType aggregationType,
        S_FactTupleDef tupleDef,
        @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
        @Nullable S_VisualTotalsDef visualTotals,
        @Nullable List<S_RequestSubCubeRef> subCubeRefs
    )
    {
    	N_MdxRequestContext mdxRequestContext = resolveMdxRequestContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef);
    	List<S_RequestSubCubeDef> subCubes = mdxRequestContext.resolveRequestSubCubes(subCubeRefs);
    	N_Schema schemaContext = mdxRequestContext.getSchemaContext();
    	return schemaContext.evalTuple(mdxRequestContext, dtContext, measureGroupRef, tupleDef, measureRef, aggregationType, overwrittenHierarchies, visualTotals, subCubes);
    }
    
    
    /**
     * The set-evaluator context does the evaluation itself, without a call to a schema here.
     */
    public OlapScalarEntity evalSetTuple
    (
        S_MdxSessionContextRef sessionContextRef,
        S_MdxStatementRequestContextRef mdxStatementContextRef, 
        S_MdxRequestContextRef mdxRequestContextRef,
        S_SetEvaluatorContextRef contextRef, 
        N_DrillthroughContext dtContext,
        S_FactTupleDef tupleDef
    )
    {
    	N_SetEvaluatorContext setEvaluatorContext = resolveSetEvaluatorContext(sessionContextRef, mdxStatementContextRef, mdxRequestContextRef, contextRef);
    	return setEvaluatorContext.evalSetTuple(dtContext, tupleDef);
    }
    
    
    /**
     * Scans the active schemas under the lock and returns the facts column of the first one named
     * "tot". HashMap order is unspecified, so if two schemas share that name either may be chosen.
     * The schema call runs while the lock is held, and an internal error is thrown when no schema
     * matches.
     */
    public Serializable factsColumnForTests__()
    {	
    	synchronized (schemas)
    	{
    		for (N_Schema schema: schemas.values())
        	{
            	String name = schema.getSchemaDef().getName();
            	if (name.equals("tot"))
            	{
            		return schema.factsColumnForTests__();
            	}
        	}
    	}
    	throw new RuntimeException("internal error: cannot retrieve facts column");
    }
    
    
    /**
     * If the ref already carries its object, that object is cast and returned without touching the
     * map. Otherwise the session must be registered, or an internal error is thrown.
     */
    private N_MdxSessionContext resolveSessionContext(S_MdxSessionContextRef ref)
    {
    	Object referenced = ref.getReferenced();
    	if (referenced != null)
    	{
    		return (N_MdxSessionContext)referenced;
    	}
    	
    	N_MdxSessionContext sessionContext;
    	synchronized (mdxSessions)
    	{
    		sessionContext = mdxSessions.get(ref);
    	}
    	if (sessionContext == null)
    	{
    		throw new RuntimeException("internal error: missing MDX session context [" + ref + "]");
    	}
    	return sessionContext;
    }   
    
    
    /**
     * Same shortcut as resolveSessionContext, then a lookup in buildContexts. A context removed by
     * activateSchema or deleteBuildSchemaContext is still returned when the ref carries it.
     */
    private N_BuildSchemaContext resolveBuildSchemaContext(S_BuildSchemaContextRef ref)
    {
    	Object referenced = ref.getReferenced();
    	if (referenced != null)
    	{
    		return (N_BuildSchemaContext)referenced;
    	}
    	
    	N_BuildSchemaContext buildSchemaContext;
    	synchronized (buildContexts)
    	{
    		buildSchemaContext = buildContexts.get(ref);
    	}
    	if (buildSchemaContext == null)
    	{
    		throw new RuntimeException("internal error: missing build schema context [" + ref + "]");
    	}
    	return buildSchemaContext;
    }    
    
    
    /**
     * The fact ref's own object is preferred. Otherwise the build schema context, itself resolved
     * with its shortcut, looks up the fact context.
     */
    private N_BuildFactContext resolveBuildFactContext
    (
        S_BuildSchemaContextRef buildSchemaContextRef, 
        S_BuildFactContextRef buildFactContextRef
    )
    {
    	Object referenced = buildFactContextRef.getReferenced();
    	if (referenced != null)
    	{
    		return (N_BuildFactContext)referenced;
    	}
    
    	N_BuildSchemaContext buildSchemaContext = resolveBuildSchemaContext(buildSchemaContextRef);
    	return buildSchemaContext.resolveFactContext(buildFactContextRef);
    }

    
    /**
     * Unlike the context resolvers there is no ref shortcut here. The schema must be in the active
     * map, and the null check is done while the lock is still held.
     */
    private N_Schema resolveSchema(S_SchemaRef schemaRef)
    {
    	N_Schema schema;
    	synchronized (schemas)
		{
			schema = schemas.get(schemaRef);
			if (schema == null)
			{
				throw new RuntimeException("internal error: missing schema [" + schemaRef + "]");
			}
		}
    	return schema;
    }   
    
    
    /**
     * A ref carrying its object is used directly. Otherwise the session is resolved first and
     * asked for the statement context, and its answer is returned without a further check.
     */
    private N_MdxStatementRequestContext resolveMdxStatementRequestContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef contextRef
    )
    {
    	Object referenced = contextRef.getReferenced();
    	N_MdxStatementRequestContext mdxRequestContext;
    	if (referenced != null)
    	{ 
    		mdxRequestContext = (N_MdxStatementRequestContext)referenced;
    	}
    	else
    	{
    		N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    		mdxRequestContext = sessionContext.getMdxStatementRequestContext(contextRef);
    	}
    	return mdxRequestContext;
    }
    
    
    /**
     * The statement ref is used only on the fallback path, where the session looks up the request
     * under its statement.
     */
    private N_MdxRequestContext resolveMdxRequestContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef statementContextRef,
        S_MdxRequestContextRef contextRef
    )
    {
    	Object referenced = contextRef.getReferenced();
    	N_MdxRequestContext mdxRequestContext;
    	if (referenced != null)
    	{ 
    		mdxRequestContext = (N_MdxRequestContext)referenced;
    	}
    	else
    	{
    		N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    		mdxRequestContext = sessionContext.getMdxRequestContext(statementContextRef, contextRef);
    	}
    	return mdxRequestContext;
    }
    
    
    /**
     * Fallback path is the same as for request contexts: session, then statement ref, then
     * crossjoin ref.
     */
    private N_FastCrossjoinContext resolveFastCrossjoinContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef statementContextRef,
        S_FastCrossjoinContextRef contextRef
    )
    {
    	Object referenced = contextRef.getReferenced();
    	N_FastCrossjoinContext fastCrossjoinContext;
    	if (referenced != null)
    	{ 
    		fastCrossjoinContext = (N_FastCrossjoinContext)referenced;
    	}
    	else
    	{
    		N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    		fastCrossjoinContext = sessionContext.getFastCrossjoinContext(statementContextRef, contextRef);
    	}
    	return fastCrossjoinContext;
    }
    
    
    /**
     * Only the evaluator ref's own object is tried as a shortcut. On the fallback path the request
     * context is always looked up through the session, even if the request ref carries an object.
     */
    private N_SetEvaluatorContext resolveSetEvaluatorContext
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef statementContextRef, 
        S_MdxRequestContextRef mdxRequestContextRef,
        S_SetEvaluatorContextRef contextRef
    )
    {
    	Object referenced = contextRef.getReferenced();
    	N_SetEvaluatorContext setEvaluatorContext;
    	if (referenced != null)
    	{ 
    		setEvaluatorContext = (N_SetEvaluatorContext)referenced;
    	}
    	else
    	{
    		N_MdxSessionContext sessionContext = resolveSessionContext(sessionContextRef);
    		N_MdxRequestContext mdxRequestContext = sessionContext.getMdxRequestContext(statementContextRef, mdxRequestContextRef);
    		setEvaluatorContext = mdxRequestContext.getSetEvaluatorContext(contextRef);
    	}
    	return setEvaluatorContext;
    }
    
    
    /**
     * Drops every build context whose schema ref equals the given one. When cleanupSchemaResource
     * is true, each distinct schema held by those contexts gets cleanupResources once. The local
     * list shadows the schemas field, so the active registry is not touched.
     */
    private void deleteBuildSchemaContext
    (
        S_SchemaRef schemaRef,
    	boolean cleanupSchemaResource
    )
    {
    	List<N_Schema> schemas = null;
    	synchronized (buildContexts)
    	{
    	    // Keys are collected first and removed in a second loop, because removing from a
    	    // HashMap while iterating its entry set would throw ConcurrentModificationException.
    	    // The list is created only when a match is found, so no match allocates nothing.
    	    List<S_BuildSchemaContextRef> toDelete = null;
    	    for (Map.Entry<S_BuildSchemaContextRef, N_BuildSchemaContext> entry: buildContexts.entrySet())
    	    {
    	        N_BuildSchemaContext context = entry.getValue();
                S_SchemaRef contextSchemaRef = context.getSchemaRef();
                if (contextSchemaRef.equals(schemaRef))
                {
                    if (toDelete == null)
                    {
                        toDelete = new ArrayList<S_BuildSchemaContextRef>();
                    }
                    toDelete.add(entry.getKey());
                }
    	    }
    	    if (toDelete != null)
    	    {
    	        for (S_BuildSchemaContextRef ref: toDelete)
                {
                    N_BuildSchemaContext buildContext = buildContexts.remove(ref);
                    // Example: build contexts A and B for one schema both hold schema X and
                    // cleanup is on. A adds X to a new list, and B finds X already present through
                    // contains, so X is cleaned up once.
                    if (buildContext != null && cleanupSchemaResource)
                    {
                        N_Schema schema = buildContext.getSchema();
                        if (schemas == null)
                        {
                            schemas = new ArrayList<N_Schema>();
                            schemas.add(schema);
                        }
                        else if (!schemas.contains(schema))
                        {
                            schemas.add(schema);
                        }
                    }
                }
    	    }
		}
    	// Cleanup runs after the buildContexts lock is released, so slow resource release does not
    	// block other build-context calls.
    	if (schemas != null)
    	{
    	    for (N_Schema schema: schemas)
    	    {
    	        schema.cleanupResources();
    	    }
    	}
    }
    
    
    /**
     * Collects each distinct schema held by the matching build contexts, using HashSet for
     * de-duplication, but leaves the contexts registered. Resource cleanup again runs outside the
     * lock.
     */
    private void deleteBuildSchemaContextCleanup
    (
        S_SchemaRef schemaRef
    )
    {
        Set<N_Schema> schemas = new HashSet<N_Schema>();
        
        synchronized (buildContexts)
        {
            for (Map.Entry<S_BuildSchemaContextRef, N_BuildSchemaContext> entry: buildContexts.entrySet())
            {
                N_BuildSchemaContext context = entry.getValue();
                S_SchemaRef contextSchemaRef = context.getSchemaRef();
                if (contextSchemaRef.equals(schemaRef))
                {
                    schemas.add(context.getSchema());
                }
            }
        }
        
        for (N_Schema schema: schemas)
        {
            schema.cleanupResources();
        }
    }
    

    /**
     * The crossjoin context supplies its own schema, and all the work, including the size limit,
     * is done by that schema.
     */
    public List<OlapBitmap> fastcrossjoin_init
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef mdxStatementContextRef, 
        S_FastCrossjoinContextRef fastCrossjoinContextRef,
        S_NonEmptyBehavior nonEmptyBehavior, 
        OlapTupleDimensionality cjTupleDimensionality, 
        List<S_FactTuplesDef> tuples, 
        List<Boolean> canNeverBeFilterOut, 
        int limitSize
    )
    {
        N_FastCrossjoinContext fastCrossjoinContext = resolveFastCrossjoinContext(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef);
        N_Schema schemaContext = fastCrossjoinContext.getSchemaContext();
        return schemaContext.fastcrossjoin_init(fastCrossjoinContext, nonEmptyBehavior, cjTupleDimensionality, tuples, canNeverBeFilterOut, limitSize);
    }
    

    /**
     * Same resolve-then-delegate pattern. The bitmap, list index and start and end bounds are
     * passed to the schema unchanged.
     */
    public void fastcrossjoin_initReduce
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef mdxStatementContextRef, 
        S_FastCrossjoinContextRef fastCrossjoinContextRef,
        S_NonEmptyBehavior nonEmptyBehavior, 
        OlapBitmap isNotEmpty, 
        int tupleListindex, 
        int start, 
        int end
    )
    {
        N_FastCrossjoinContext fastCrossjoinContext = resolveFastCrossjoinContext(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef);
        N_Schema schemaContext = fastCrossjoinContext.getSchemaContext();
        schemaContext.fastcrossjoin_initReduce(fastCrossjoinContext, nonEmptyBehavior, isNotEmpty, tupleListindex, start, end);
    }
    
    
    /**
     * Returns the schema's pair of bitmap list and integer unchanged.
     */
    public CdPair<List<OlapBitmap>, Integer> fastcrossjoin_reduce
    (
        S_MdxSessionContextRef sessionContextRef, 
        S_MdxStatementRequestContextRef mdxStatementContextRef, 
        S_FastCrossjoinContextRef fastCrossjoinContextRef,
        S_NonEmptyBehavior nonEmptyBehavior, 
        int index, 
        List<OlapBitmap> tuplesReducer, 
        S_FactTupleDef filterMembers
    )
    {
        N_FastCrossjoinContext fastCrossjoinContext = resolveFastCrossjoinContext(sessionContextRef, mdxStatementContextRef, fastCrossjoinContextRef);
        N_Schema schemaContext = fastCrossjoinContext.getSchemaContext();
        return schemaContext.fastcrossjoin_reduce(fastCrossjoinContext, nonEmptyBehavior, index, tuplesReducer, filterMembers);
    }

    
    /**
     * Non-empty checks take the schema directly by ref, without any session context. The schema
     * must be active.
     */
    public OlapBitmap noEmpty1
    (
        N_NonEmptyCacheContext context, 
        S_SchemaRef schemaRef,
        S_MeasureGroupRef measureGroupRef,
        S_FactTuplesDef members    
    )
    {
        N_Schema schema = resolveSchema(schemaRef);
        return schema.noEmpty1(context, measureGroupRef, members);
    }
  
    
    /**
     * Two-member-set variant. The nullable auto-exist bitmap is passed through as given.
     */
    public OlapBitmap noEmpty2
    (
        N_NonEmptyCacheContext context, 
        S_SchemaRef schemaRef,
        S_MeasureGroupRef measureGroupRef,
        S_FactTuplesDef members1,  
        S_FactTuplesDef members2,
        @Nullable OlapBitmap autoExistBitmap
    )
    {
        N_Schema schema = resolveSchema(schemaRef);
        return schema.noEmpty2(context, measureGroupRef, members1, members2, autoExistBitmap);
    }

    
    /**
     * The fact page of a partition of the measure group (write-back reads and replaces its columns).
     */
    public N_FactPage getFactPage(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef)
    {
        // The measure group is found by its ref alone, and the cube ref is used only for the
        // fact-page lookup inside it.
        N_Schema schema = resolveSchema(schemaRef);
        return schema.getMeasureGroup(measureGroupRef).getFactPage(cubeRef, measureGroupRef, factPageRef);
    }

    /**
     * The schema must be active. The question is answered by the measure group found under the
     * given ref.
     */
    public boolean measureHasNullsInFactColumns(S_SchemaRef schemaRef,
                                                S_MeasureGroupRef clusterMeasureGroupRef,
                                                OlapMeasureMember measure)
    {
        N_Schema schema = resolveSchema(schemaRef);
        return schema.getMeasureGroup(clusterMeasureGroupRef).measureHasNullsInFactColumns(measure);
    }

    
    /**
     * The row count comes back as the measure group's String, not as a number.
     */
    public String sizeInRows(S_SchemaRef schemaRef,
                                          S_MeasureGroupRef clusterMeasureGroupRef)
    {
          N_Schema schema = resolveSchema(schemaRef);
          return schema.getMeasureGroup(clusterMeasureGroupRef).sizeInRows();
    }
    
}
