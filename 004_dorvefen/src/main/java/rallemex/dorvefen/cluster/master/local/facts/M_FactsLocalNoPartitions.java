/*
 * Keeps the facts of a measure group that never has more than one partition, held in an atomic
 * reference that stays null until a partition is created, restored or adopted. The listing,
 * performance-info, index-dump and stats methods read the reference once, do nothing when it is
 * empty, and otherwise pass that one partition to the base-class helpers, which call the engine.
 * Creation goes through createPartition, which re-checks under the reference's monitor so that
 * concurrent callers get the same partition. Adoption takes the single partition from another
 * manager of the same kind, after the current one has been dropped and the engine told. Unloading
 * by partition keys always throws.
 */
package rallemex.dorvefen.cluster.master.local.facts;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderLoadEntityContext;
import rallemex.dorvefen.builder.OlapBuilderUnloadPartitionsContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.model.builders.facts.IOlapBuilderFactMemberLineSolver;
import rallemex.dorvefen.builder.model.builders.facts.OlapBuilderFactContext;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.node.engine.N_OlapEngine;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaRef;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.component.context.IOlapContextLoggers;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"Duplicates"})
public class M_FactsLocalNoPartitions extends M_FactsLocalPartitions {
 // The only partition, or null. createPartition and restorePartition write it while holding its
 // monitor, but adoption and clearOnIncrLoadFullReload set it without taking the lock, and most
 // readers do not lock at all.
 private final AtomicReference<M_FactsLocalNoPartition> partition;

 public M_FactsLocalNoPartitions(N_OlapEngine engine, M_FactsLocalMeasureGroupManager measureGroup) {
  super(engine, measureGroup);
  partition = new AtomicReference<>();
 }

 /**
  * The fact page of the partition, null before the first row.
  */
 @Nullable
 public S_FactPageRef getFactPageRef() {
  // The reference is read once into a local, so the null check and the call that follows see the
  // same partition even if another thread replaces it in between.
  M_FactsLocalNoPartition partition = this.partition.get();
  return partition != null ? partition.getFactsPageRef() : null;
 }

 @Override
 public OlapPartitioningType getPartitioningType() {
  return OlapPartitioningType.NONE;
 }

 @Override
 public boolean isTablePartitioned() {
  return false;
 }

 @Override
 public boolean isLevelPartitioned() {
  return false;
 }

 @Override
 public List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> partitions,
                                                            String cube, String measureGroup) {
  // Adds at most one entry, of kind NONE. An empty manager leaves the caller's list unchanged, and
  // the same list object is returned in both cases.
  M_FactsLocalNoPartition partition = this.partition.get();
  if (partition != null) {
   listPartition(partitions, partition, cube, measureGroup, OlapSchemaPartitionInformation.Kind.NONE);
  }
  return partitions;
 }

 @Override
 public void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_SchemaRef schemaRef,
                                               S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
  M_FactsLocalNoPartition partition = this.partition.get();
  // With no partition there is nothing to report, so the engine is not called at all.
  if (partition == null) {
   return;
  }
  getInformationForPerformanceTests(info, schemaRef, cubeRef, measureGroupRef, partition);
 }

 @Override
 public void dumpIndex(File out, S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef) {
  M_FactsLocalNoPartition partition = this.partition.get();
  if (partition == null) {
   return;
  }
  dumpIndex(out, schemaRef, cubeRef, measureGroupRef, partition);
 }

 @Override
 public void createStats(OlapStatsContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                         S_MeasureGroupRef measureGroupRef, OlapFactsLevelsBitmapsStats statsPerLevel,
                         List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions) {
  M_FactsLocalNoPartition partition = this.partition.get();
  if (partition == null) {
   return;
  }
  createStats(context, schemaRef, cubeRef, measureGroupRef, statsPerLevel, partitionsStats, partition, dimensions);
 }

 @Override
 public void createIncrLoadStats(S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                 List<OlapFactsPartitionStats> partitionsStats) {
  M_FactsLocalNoPartition partition = this.partition.get();
  if (partition == null) {
   return;
  }
  createIncrLoadStats(schemaRef, cubeRef, measureGroupRef, partitionsStats, partition);
 }

 @Override
 public void onProcessTablePartitionCompleted(OlapBuilderContext context, S_MeasureGroupRef clusterMeasureGroupRef,
                                              IOlapBuilderTablePartitionKey partitionKey) {
  // no-op
 }

 @Override
 public M_FactsLocalPartition createEmptyPartition(OlapBuilderFactContext context,
                                                   @Nullable IOlapBuilderTablePartitionKey tablePartitionKey) {
  // The partition may be created empty only once. This check is made outside the lock, so if two
  // callers pass it together, the slower one gets the existing partition back from createPartition
  // instead of an exception.
  if (partition.get() != null) {
   throw new RuntimeException("internal error : inconsistent existing partition key [facts : " + name + "]");
  }
  return createPartition(context);
 }

 @Override
 public M_FactsLocalPartition getOrCreatePartition(OlapBuilderFactContext context,
                                                   @Nullable IOlapBuilderTablePartitionKey tablePartitionKey,
                                                   @Nullable IOlapBuilderFactMemberLineSolver members) {
  // The table key and member solver play no part, so every row lands in the one partition. This
  // read takes no lock; when it finds null, createPartition checks again under the lock.
  M_FactsLocalNoPartition partition = this.partition.get();
  if (partition == null) {
   partition = createPartition(context);
  }
  return partition;
 }

 private M_FactsLocalNoPartition createPartition(OlapBuilderFactContext context) {
  M_FactsLocalNoPartition partition;
  // Double-checked creation. Only the thread that still sees null under the monitor builds the
  // partition; any other caller returns the one already stored.
  synchronized (this.partition) {
   M_FactsLocalNoPartition current = this.partition.get();
   if (current == null) {
    current = new M_FactsLocalNoPartition(name);
    // The engine-side partition is created before the reference is set. Readers therefore see the
    // partition only after that step has finished, and if it throws, the reference stays null so a
    // later call can try again.
    createClusterPartition(context, current);
    this.partition.set(partition = current);
   } else {
    partition = current;
   }
  }
  return partition;
 }

 @Override
 public void restorePartition(OlapBuilderFactContext context, int backupID, String nameForStats,
                              OlapBuilderInputType keyInputType, String keyValue) {
  synchronized (partition) {
   // Restoring into a manager that already holds a partition is an error. The check and the set
   // share one locked block, so two restores cannot both succeed.
   if (partition.get() != null) {
    throw new RuntimeException("internal error: restore" +
     " duplicated partition [" + nameForStats + "] [" + name + "]");
   }
   // Unlike createPartition, this uses the constructor that takes the backup ID read from the
   // backup.
   M_FactsLocalNoPartition partition = new M_FactsLocalNoPartition(backupID, name);
   createClusterPartition(context, partition);
   this.partition.set(partition);
  }
 }

 @Override
 public boolean adoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
                                S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                M_FactsLocalPartitions loadedPartitions) {
  // Only another single-partition manager can be adopted from; any other subclass leads to the
  // exception below.
  if (loadedPartitions instanceof M_FactsLocalNoPartitions) {
   boolean adopted = doAdoptPartitions(context, bContext, schemaRef, cubeRef, measureGroupRef,
    (M_FactsLocalNoPartitions) loadedPartitions);
   return adopted;
  }
  throw new RuntimeException("internal error: (adopt-partitions) [" + name + "] inconsistent usage (" +
   getClass().getSimpleName() + "/" + loadedPartitions.getClass().getSimpleName() + ")");
 }

 private boolean doAdoptPartitions(OlapBuilderLoadEntityContext context, OlapBuilderContext bContext,
                                   S_SchemaRef schemaRef, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                   M_FactsLocalNoPartitions loadedPartitions) {
  Logger schemaLogger = context.getSchemaLogger();
  if (schemaLogger.isInfoEnabled()) {
   schemaLogger.info("[schema] " + context.commandForLogsAndErrors() + " facts manager adopting (single) partition [" +
    name + "]]" + " [existing:" + (partition.get() != null) + "]");
  }
  boolean adopted = false;
  // First phase: if this manager already holds a partition, it is dropped. The reference is
  // cleared, the name is registered as reloaded, and the unresolved rows for the measure group are
  // removed before the engine unloads the measure group.
  if (partition.get() != null) {
   partition.set(null);
   context.registerAsReLoadedPartition(name);
   context.adoptUnresolvedRowsRemoveMeasureGroup(bContext, measureGroup);
   engine.unloadMeasureGroup(schemaRef, cubeRef, measureGroupRef);
   adopted = true;
  }
  // Second phase: the loaded manager's partition is moved over. The engine receives both fact page
  // refs (the current one may be null) before the references change. The source is then emptied,
  // so the partition ends up held by one manager only.
  if (loadedPartitions.partition.get() != null) {
   M_FactsLocalNoPartition partition = this.partition.get();
   S_FactPageRef partitionRef = partition != null ? partition.getFactsPageRef() : null;
   S_FactPageRef loadedPartitionRef = loadedPartitions.partition.get().getFactsPageRef();
   engine.adoptPartitions(schemaRef, cubeRef, measureGroupRef, partitionRef, loadedPartitionRef);
   this.partition.set(loadedPartitions.partition.get());
   context.adoptUnresolvedRows1(bContext, measureGroup, null);
   loadedPartitions.partition.set(null);
   context.registerAsReLoadedPartition(name);
   adopted = true;
  }
  // True if either phase ran. It is false only when both this manager and the loaded one were
  // empty.
  return adopted;
 }

 @Override
 public boolean unloadPartitions(OlapBuilderUnloadPartitionsContext context, S_SchemaRef schemaRef,
                                 S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef,
                                 List<String> partitionKeys) {
  // Unloading by partition keys makes no sense for this kind of manager, so any call fails.
  throw new RuntimeException("internal error: unexpected no-partitions measure group [" + name + "]");
 }

 @Override
 public void clearOnIncrLoadFullReload(OlapBuilderContext context, S_SchemaRef schemaRef, S_CubeRef cubeRef,
                                       S_MeasureGroupRef measureGroupRef) {
  IOlapContextLoggers loggers = context.getLoggers();
  Logger logger = loggers.schema();
  if (logger.isInfoEnabled()) {
   logger.info("[schema] schema [" + measureGroup.getSchemaName() +
    "] cube [" + measureGroup.getCubeName() +
    "] facts [" + measureGroup.getMeasureGroupName() + "] clear-on-incr-load-full-reload");
  }
  // The reference is cleared before the engine clears its own state. The next getOrCreatePartition
  // then builds a fresh partition through createPartition.
  partition.set(null);
  engine.clearOnIncrLoadFullReload(schemaRef, cubeRef, measureGroupRef);
 }
}
