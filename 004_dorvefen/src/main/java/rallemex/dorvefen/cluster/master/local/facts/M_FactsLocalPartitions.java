/*
 * Base class for the facts managers of one measure group. It ties the measure group's local
 * partitions to an N_OlapEngine. Subclasses decide how partitions are held and looked up. The
 * protected helpers take a single partition and pass its fact page ref, together with the schema,
 * cube and measure-group refs, to the matching engine call. createClusterPartition prepares a new
 * partition for backup and then creates it on the engine from the build context refs. addFactRows
 * lets a batch resolve its partitions against this manager before the engine stores the rows.
 */
package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.facts.IOlapBuilderFactMemberLineSolver;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchInfo;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildFactContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"Duplicates", "ReturnOfCollectionOrArrayField"})
public abstract class M_FactsLocalPartitions {
 // Engine that receives every partition creation, row batch, stats, dump and performance-info call
 // made through this class and its subclasses.
 protected final N_OlapEngine engine;

 protected final M_FactsLocalMeasureGroupManager measureGroup;
 protected final String name;

 public M_FactsLocalPartitions(N_OlapEngine engine, M_FactsLocalMeasureGroupManager measureGroup) {
  this.engine = engine;
  this.measureGroup = measureGroup;
  // The measure group's name, copied once at construction. Subclasses use it in error and log
  // messages and as the name given to the partitions they create.
  name = measureGroup.getName();
 }

 public abstract OlapPartitioningType getPartitioningType();

 public abstract boolean isTablePartitioned();

 public abstract boolean isLevelPartitioned();

 public abstract List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions,
                                                                     String cube, String measureGroup);

 // Appends exactly one entry, using the partition's stats name. Callers decide how many partitions
 // to list and which kind to report.
 protected void listPartition(List<OlapSchemaPartitionInformation> partitions, M_FactsLocalPartition partition,
                              String cube, String measureGroup, OlapSchemaPartitionInformation.Kind kind) {
  partitions.add(new OlapSchemaPartitionInformation(cube, measureGroup,
   partition.getNameForStats(), kind));
 }

 public abstract void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef,
                                                        S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef);

 protected void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef,
                                                  S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                                  M_FactsLocalPartition partition) {
  // The engine finds partition data by its fact page ref, so each helper hands over only that ref
  // and not the partition object.
  S_FactPageRef partitionRef = partition.getFactsPageRef();
  engine.getInformationForPerformanceTests(info, schemaRef, cubeRef, measureGroupRef, partitionRef);
 }

 public abstract void dumpIndex(File out, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef);

 protected void dumpIndex(File out, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                          M_FactsLocalPartition partition) {
  S_FactPageRef partitionRef = partition.getFactsPageRef();
  engine.dumpIndex(out, schemaRef, cubeRef, measureGroupRef, partitionRef);
 }

 public abstract void createStats(OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                                  S_MeasureGroupRef measureGroupRef, OlapFactsLevelsBitmapsStats statsPerLevel,
                                  List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions);

 protected void createStats(OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                            S_MeasureGroupRef measureGroupRef, OlapFactsLevelsBitmapsStats statsPerLevel,
                            List<OlapFactsPartitionStats> partitionsStats, M_FactsLocalPartition partition,
                            Set<OlapDimension> dimensions) {
  // Each helper adds its results to the lists passed in and returns nothing. Callers such as the
  // single-partition subclass simply skip the call when there is no partition.
  S_FactPageRef partitionRef = partition.getFactsPageRef();
  engine.createPartitionStats(context, schemaRef, cubeRef, measureGroupRef, partitionRef, statsPerLevel,
   partitionsStats, dimensions);
 }

 public abstract void createIncrLoadStats(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                          List<OlapFactsPartitionStats> partitionsStats);

 protected void createIncrLoadStats(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                    List<OlapFactsPartitionStats> partitionsStats, M_FactsLocalPartition partition) {
  S_FactPageRef partitionRef = partition.getFactsPageRef();
  engine.createIncrLoadPartitionStats(schemaRef, cubeRef, measureGroupRef, partitionRef, partitionsStats);
 }

 public abstract void onProcessTablePartitionCompleted(OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef,
                                                       IOlapBuilderTablePartitionKey partitionKey);

 public abstract M_FactsLocalPartition createEmptyPartition(OlapBuilderFactContext context,
                                                            @Nullable IOlapBuilderTablePartitionKey tablePartitionKey);

 public abstract M_FactsLocalPartition getOrCreatePartition(OlapBuilderFactContext context,
                                                            @Nullable IOlapBuilderTablePartitionKey tablePartitionKey,
                                                            @Nullable IOlapBuilderFactMemberLineSolver members);

 protected void createClusterPartition(OlapBuilderFactContext context, M_FactsLocalPartition partition) {
  // Backup setup runs first. Only after it are the fact page ref, backup ID and stats name read
  // from the partition and sent to the engine.
  context.setupPartitionForBackup(measureGroup, partition);
  S_BuildSchemaContextRef buildContextRef = context.getClusterBuildContextRef();
  S_BuildFactContextRef buildFactContextRef = context.getClusterContextRef();
  S_FactPageRef factPageRef = partition.getFactsPageRef();
  int backupID = partition.getBackupID();
  String nameForStats = partition.getNameForStats();
  // The engine partition is created within the current build, identified by both the schema build
  // context and the fact build context refs.
  engine.createPartition(buildContextRef, buildFactContextRef, factPageRef, backupID, nameForStats);
 }

 public abstract void restorePartition(OlapBuilderFactContext context, int backupID, String nameForStats,
                                       OlapBuilderInputType keyInputType, String keyValue);

 public abstract boolean adoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
                                         S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                         M_FactsLocalPartitions loadedPartitions);

 public abstract boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context, S_SchemaRef schemaRef,
                                          S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                          List<String> partitionKeys);

 public abstract void clearOnIncrLoadFullReload(OlapBuilderContext context, S_SchemaRef schemaRef,
                                                S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef);

 public void addFactRows(OlapBuilderFactContext context, N_FactPageBatchInfo info) {
  S_BuildSchemaContextRef buildContextRef = context.getClusterBuildContextRef();
  S_BuildFactContextRef contextRef = context.getClusterContextRef();
  // Partition resolution goes through this manager, so the subclass's partitioning decides where
  // the batch's rows go. It must finish before the engine receives the same info object.
  info.resolvePartitions(context, this);
  engine.addFactRows(buildContextRef, contextRef, info);
 }
}
