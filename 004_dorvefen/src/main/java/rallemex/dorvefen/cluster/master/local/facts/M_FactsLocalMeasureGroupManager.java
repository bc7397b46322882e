/*
 * Routes one measure group's fact work, in the local cluster, to a partition strategy picked at
 * construction and to the node engine that holds the fact pages. Builder calls for rows, empty or
 * restored partitions, stats, dumps, load, unload and full reload go to the strategy. Completion
 * events, test queries and write-back go to the engine. Most of them pass along the cube and
 * measure group refs that setupClusterInformation resolves from the schema's cluster definition,
 * so that call has to come before them. Write-back only works when the facts are unpartitioned and
 * a single fact page exists.
 */
package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.facts.IOlapBuilderFactMemberLineSolver;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.dorvefen.builder.model.def.IOlapBuilderBaseFactsDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.master.common.M_MemberList;
import rallemex.dorvefen.cluster.master.local.M_LocalCluster;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.node.facts.N_FactPage;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tuple.GFFactsEvalTuple;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.facts.OlapFactMemberLineHelper;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class M_FactsLocalMeasureGroupManager
    extends OlapFactMeasureGroupBaseManager
{
   /**
    * Kept for the tuple aggregators, which get the whole cluster and not just its engine.
    */
   private final M_LocalCluster cluster;
   /**
    * Holds the fact pages; rows, completion events, test queries and write-back lookups all go
    * through it.
    */
   private final N_OlapEngine engine;
   private final OlapCube cube;
   private final IOlapBuilderBaseFactsDef factsDefinition;
   /**
    * Strategy picked by partition type in the constructor; it is final, so a manager never changes
    * how it partitions.
    */
   private final M_FactsLocalPartitions partitions;

   /*
    * Set by setupClusterInformation()
    */
   private S_CubeRef clusterCubeRef;
   /**
    * Both refs stay null until setupClusterInformation runs. setupClusterBuildFactContext checks
    * both and getClusterRef checks the measure group ref; the other methods pass them on
    * unchecked.
    */
   private S_MeasureGroupRef clusterMeasureGroupRef;

   /*
    * CONSTRUCTORS
    */
   public M_FactsLocalMeasureGroupManager(OlapBuilderContext context, IOlapFactListFactory factsColumnListFactory, S_FactBitmapContainerFactory factsBitmapContainerFactory, OlapCube cube, IOlapBuilderBaseFactsDef factsDefinition, OlapPartitioningType partitionType)
   {
      // The base class gets the same factories, cube, definition and partition type.
      super(factsColumnListFactory, factsBitmapContainerFactory, cube, factsDefinition, partitionType);
      this.cluster = context.getCluster();
      this.engine = cluster.getEngine();
      this.cube = cube;
      this.factsDefinition = factsDefinition;

      // Each partitioning type maps to one strategy, and each strategy gets the engine and this
      // manager.
      switch (partitionType)
      {
         case NONE:
            partitions = new M_FactsLocalNoPartitions(engine, this);
            break;
         case DATA_TABLE_DEFINED:
            partitions = new M_FactsLocalTablePartitions(engine, this);
            break;
         // Level partitioning needs a level from the facts definition. Without one, construction
         // fails rather than building a strategy with nothing to partition on.
         case OLAP_LEVEL_DEFINED:
         {
            OlapLevel partitioningLevel = factsDefinition.getPartitioningLevel();
            if (partitioningLevel == null)
               throw new RuntimeException("internal error: missing partitioning level for measure group [" + getName() + "]");
            partitions = new M_FactsLocalLevelPartitions(engine, this, partitioningLevel);
         }
         break;
         // Reached by any other enum value, so a new partitioning type fails fast until it gets a
         // strategy here.
         default:
            throw new RuntimeException("internal error: [" + factsDefinition.getName() + "] unexpected partition type [" + partitionType + "]");
      }
   }

   /**
    * Read back from the strategy, so it reflects the branch the constructor took.
    */
   public OlapPartitioningType getPartitioningType()
   {
      return partitions.getPartitioningType();
   }

   @Override
   public void setupClusterInformation()
   {
      // Looks the cube up in the schema's cluster definition by its default-values name, then the
      // measure group by the facts definition's name.
      OlapSchema olapSchema = cube.getSchema();
      S_SchemaDef schemaDef = olapSchema.getClusterSchemaDef();
      S_CubeDef cubeDef = schemaDef.resolveCube(cube.getName(OlapNameContext.DEFAULT_VALUES));
      S_MeasureGroupDef measureGroupDef = cubeDef.getMeasureGroup(factsDefinition.getName());

      // Only the refs are kept; the definitions are not needed after this lookup.
      clusterCubeRef = cubeDef.getRef();
      clusterMeasureGroupRef = measureGroupDef.getRef();
   }

   @Override
   public void setupClusterBuildFactContext(OlapBuilderFactContext context)
   {
      // Fails if setupClusterInformation has not run, so a fact context never carries a null ref.
      if (clusterCubeRef == null || clusterMeasureGroupRef == null)
      {
         String schemaName = cube.getSchema().getName();
         String cubeName = cube.getNameX();
         throw new RuntimeException("internal error: schema (" + schemaName + ") cube (" + cubeName + ") missing cluster setup");
      }
      context.setCubeRef(clusterCubeRef);
      context.setMeasureGroupRef(clusterMeasureGroupRef);
   }

   @Override
   public S_MeasureGroupRef getClusterRef()
   {
      // Only the measure group ref is checked here; the cube ref is not.
      if (clusterMeasureGroupRef == null)
      {
         String schemaName = cube.getSchema().getName();
         String cubeName = cube.getNameX();
         throw new RuntimeException("internal error: schema (" + schemaName + ") cube (" + cubeName + ") missing cluster setup");
      }
      return clusterMeasureGroupRef;
   }

   @Override
   protected boolean isTablePartitioned()
   {
      return partitions.isTablePartitioned();
   }

   @Override
   protected boolean isLevelPartitioned()
   {
      return partitions.isLevelPartitioned();
   }

   @Override
   public void restorePartition(OlapBuilderFactContext context, int backupID, String nameForStats, OlapBuilderInputType keyInputType, String keyValue)
   {
      partitions.restorePartition(context, backupID, nameForStats, keyInputType, keyValue);
   }

   @Override
   public void addFactEmptyRow(OlapBuilderFactContext context, @Nullable IOlapBuilderTablePartitionKey partitionKey)
   {
      partitions.createEmptyPartition(context, partitionKey);
   }

   @Override
   public void addFactRow(OlapBuilderFactContext context,
      @Nullable IOlapBuilderTablePartitionKey partitionKey,
      IOlapBuilderFactMemberLineSolver membersLine,
      OlapMeasureMember measureMembers[],
      Object measureValues[])
   {
      // Members are resolved from the line before the partition is chosen, and the raw line is
      // still handed to the strategy below.
      M_MemberList members = OlapFactMemberLineHelper.resolveMembers(context, membersLine);

      /*
       * Rows are added depending on fact level partitioning type.
       */
      S_BuildSchemaContextRef buildContextRef = context.getClusterBuildContextRef();
      // The builder context supplies two refs, one for the schema build and one for the fact
      // build, and the engine needs both to place the row.
      S_BuildFactContextRef contextRef = context.getClusterContextRef();
      // The key may be null, as annotated. The strategy gets the context, the key and the member
      // line, returns an existing partition or makes one, and that partition's page ref tells the
      // engine where the row goes.
      M_FactsLocalPartition partition = partitions.getOrCreatePartition(context, partitionKey, membersLine);

      /*
       * Add to partition
       */
      S_FactPageRef factPageRef = partition.getFactsPageRef();
      engine.addFactRow(buildContextRef, contextRef, factPageRef, members, measureMembers, measureValues);
   }

   @Override
   public void addFactRows(OlapBuilderFactContext context, N_FactPageBatchInfo info)
   {
      // Batched rows skip member resolution here; the strategy handles the whole batch.
      partitions.addFactRows(context, info);
   }

   @Override
   public void onProcessingTablePartitionCompleted(OlapBuilderContext context, IOlapBuilderTablePartitionKey partitionKey)
   {
      partitions.onProcessTablePartitionCompleted(context, clusterMeasureGroupRef, partitionKey);

   }

   @Override
   public void onProcessFactsCompleted(OlapBuilderContext context, OlapFileCleaner cleaner)
   {
      // With no cluster build context there is nothing for the engine to finish, so the call
      // returns silently.
      S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();
      if (buildContextRef == null)
         return;

      // Cluster and engine come from the given context, not from this manager's fields.
      M_LocalCluster cluster = context.getCluster();
      N_OlapEngine engine = cluster.getEngine();

      // The indexing-hierarchy dimensionality comes from the base class and is handed to the
      // engine with the completion event.
      S_HierarchyDimensionality dimensionalityH = createIndexingHierarchiesDimensionality();
      engine.onProcessFactsCompleted(buildContextRef, clusterMeasureGroupRef, dimensionalityH);
   }

   @Override
   public void onIncrLoadProcessFactsCompleted(OlapBuilderContext context)
   {
      // Same early return as the full build: no cluster context means no engine call.
      S_BuildSchemaContextRef buildContextRef = context.getClusterContextRef();
      if (buildContextRef == null)
         return;

      M_LocalCluster cluster = context.getCluster();
      N_OlapEngine engine = cluster.getEngine();
      engine.onIncrLoadProcessFactsCompleted(buildContextRef, clusterMeasureGroupRef);
   }

   @Override
   public M_LocalClusterRegularTupleAggregator createClusterTupleAggregator(GFContext context, GFFactsEvalTuple evalTuple)
   {
      // Both aggregator factories call touchCategories on the eval tuple before it goes into the
      // new aggregator.
      evalTuple.touchCategories();

      return new M_LocalClusterRegularTupleAggregator(cluster, clusterMeasureGroupRef, context, evalTuple);
   }

   @Override
   public M_LocalClusterSetTupleAggregator createClusterSetTupleAggregator(GFContext context, OlapTuple lambdaTuple, GFFactsEvalTuple evalTuple, OlapBitSet evalTupleD)
   {
      evalTuple.touchCategories();

      return new M_LocalClusterSetTupleAggregator(cluster, clusterMeasureGroupRef, context, lambdaTuple, evalTuple, evalTupleD);
   }

   /*
    * Tests Only
    */
   @Override
   public OlapScalarEntityFactColumn[] getColumnsForTest__()
   {
      // The engine hands back a Serializable; the cast throws ClassCastException if it is not a
      // scalar fact column array.
      Serializable res = engine.factsColumnForTests__();
      return (OlapScalarEntityFactColumn[]) res;
   }

   @Override
   public boolean measureHasNullsInFactColumns(OlapMeasureMember measure)
   {
      OlapSchema schema = cube.getSchema();
      return engine.measureHasNullsInFactColumns(schema.getClusterRef(), clusterMeasureGroupRef, measure);
   }

   @Override
   public String sizeInRows()
   {
      OlapSchema schema = cube.getSchema();
      return engine.sizeInRows(schema.getClusterRef(), clusterMeasureGroupRef);
   }

   /**
    * Fact columns live in the engine: write-back reads and replaces those of the single fact page
    * of a measure group without partitions.
    */
   @Override
   public OlapScalarEntityFactColumn getFactColumn(OlapMeasureMember measure)
   {
      return getWriteBackFactPage().dt_getFactColumn(measure);
   }

   @Override
   public OlapScalarEntityFactColumn resetFactColumn(OlapMeasureMember measure, OlapScalarEntityFactColumn column)
   {
      return getWriteBackFactPage().resetFactColumn(measure, column);
   }

   @Override
   public OlapBitmap getBitmap4Writeback(List<OlapMember> tuple)
   {
      return getWriteBackFactPage().getBitmap4Writeback(tuple);
   }

   private N_FactPage getWriteBackFactPage()
   {
      // Only the no-partition strategy can supply a page ref. Table or level partitioning yields
      // null here, and so can an unpartitioned group whose strategy has no page, as the message's
      // "empty facts" says. Either way write-back fails.
      S_FactPageRef factPageRef = partitions instanceof M_FactsLocalNoPartitions noPartitions ? noPartitions.getFactPageRef() : null;
      if (factPageRef == null)
         throw new RuntimeException("internal error: write-back needs the single facts page of measure group [" + getName() + "] (partitioned or empty facts)");
      // The page is fetched with the schema, cube and measure group refs plus the page ref.
      return engine.getFactPage(cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, factPageRef);
   }

   /**
    * Nothing to delete here; the body is empty.
    */
   @Override
   public void deleteCategoryHierarchyBitmaps(OlapHierarchy hierarchy)
   {
   }

   @Override
   public List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions, String cube, String measureGroup)
   {
      // this.partitions means the strategy field, since the parameter shares its name. The
      // caller's list is passed in and the strategy's result is returned.
      return this.partitions.listPartitions(partitions, cube, measureGroup);
   }

   @Override
   public void getInformationForPerformanceTests(OlapSchemaInformationForTests info)
   {
      partitions.getInformationForPerformanceTests(info, cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef);
   }

   @Override
   public void dumpIndex(File out)
   {
      partitions.dumpIndex(out, cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef);
   }

   /*
    * STATS
    */
   @Override
   protected void createStats(OlapStatsContext context, OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats)
   {
      // Only fact-indexing dimensions that this measure group contains are kept; the set ignores
      // duplicates.
      Set<OlapDimension> dimensions__ = new HashSet<>();
      for (OlapDimension dimension : cube.getDimensions())
         if (dimension.isFactIndexing() && containsDimension(dimension))
            dimensions__.add(dimension);

      // The strategy builds the per-level and per-partition stats from the engine, filling the
      // lists passed in.
      partitions.createStats(context, cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, statsPerLevel, partitionsStats, dimensions__);
   }

   @Override
   protected void createIncrLoadStats(List<OlapFactsPartitionStats> partitionsStats)
   {
      partitions.createIncrLoadStats(cube.getSchema().getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, partitionsStats);
   }

   /*
    * PARTITIONS LOAD / UNLOAD
    */
   @Override
   public boolean adoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext, OlapFactMeasureGroupBaseManager loadedMeasureGroupManager)
   {
      // Assumes the loaded manager is also a local one, and throws ClassCastException otherwise;
      // its partition strategy is handed to this manager's own.
      M_FactsLocalMeasureGroupManager loadedMeasureGroupManager_ = (M_FactsLocalMeasureGroupManager) loadedMeasureGroupManager;

      OlapSchema schema = cube.getSchema();
      boolean adopted = this.partitions.adoptPartitions(context, bContext, schema.getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, loadedMeasureGroupManager_.partitions);
      return adopted;
   }

   @Override
   public boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context, List<String> partitionKeys)
   {
      OlapSchema schema = cube.getSchema();
      // The strategy decides which keys match loaded partitions and reports whether any were
      // unloaded.
      boolean unloaded = partitions.unloadPartitions(context, schema.getClusterRef(), clusterCubeRef, clusterMeasureGroupRef, partitionKeys);
      return unloaded;
   }

   @Override
   public void clearOnIncrLoadFullReload(OlapBuilderContext context)
   {
      OlapSchema schema = cube.getSchema();
      // A full reload during incremental load clears what the strategy holds before facts are
      // rebuilt.
      partitions.clearOnIncrLoadFullReload(context, schema.getClusterRef(), clusterCubeRef, clusterMeasureGroupRef);
   }
}
