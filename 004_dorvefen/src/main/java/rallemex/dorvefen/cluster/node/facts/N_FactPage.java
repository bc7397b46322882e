/*
 * Holds one partition of a measure group's facts: one column per non-alias measure, optional
 * integer reverse-index columns keyed by hierarchy index, and a bitmap container that maps a
 * (hierarchy, member) pair to the row ids carrying that member. Rows arrive either one at a time
 * through addFactsRow, under the page lock, or in batches queued to N_FactPageTasks. The
 * load-completed callbacks take the row count from the batch path, finish the bitmap index and,
 * unless incremental load is active, trim the columns and compact the index. Queries AND member
 * bitmaps over row ids 0 to the row count for tuples, cross joins, write-back and drillthrough.
 * save and restore write and read three files per backup id in a fixed order: facts, reverse
 * index, then bitmap index.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.common.collection.CdISortedList;
import rallemex.common.collection.CdPair;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageBatchHierarchiesInfo;
import rallemex.dorvefen.builder.model.builders.facts.tasks.N_FactPageTasks;
import rallemex.dorvefen.builder.type.DistinctCountOptimType;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.builder.type.converters.OlapBuilderIntegerTypeConverter;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.context.N_OlapContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.shared.backup.S_BackupInputStream;
import rallemex.dorvefen.cluster.shared.backup.S_BackupOutputStream;
import rallemex.dorvefen.cluster.shared.common.S_MemberList;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDef;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureIndex;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_MemberDef;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_UserMeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.common.IOlapCancellingContext;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapUserMeasureMember;
import rallemex.dorvefen.olap.entity.memory.IOlapMemoryLevelMember;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.facts.IOlapFactPartitionForDrillthrough;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapFactHierarchyIdxColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapFactMeasureColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapNewCountScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCollector;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapVisitor;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapMeasureStats;
import rallemex.dorvefen.olap.schema.stats.OlapSchemaFactsBuilderStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pages sort by measure group name through compareTo. Row ids are dense, from 0 up to nextRowId
 * minus one, and every bitmap built here uses that count as its size.
 */
public class N_FactPage implements N_FactBitmapContainer, IOlapFactPartitionForDrillthrough, Comparable<N_FactPage> {
 /**
  * Taken only by the single-row add path. globalLOCK below is a separate monitor held by dimension
  * changes, load completion and the distinct-count methods, so these two groups do not block each
  * other.
  */
 private final ReentrantLock             LOCK;
 private final Object                    globalLOCK = new Object();
 /**
  * The constructor registers this page on its ref; getName and toString return the ref's string
  * form.
  */
 private final S_FactPageRef             ref;
 private final IOlapFactListFactory      factsColumnListFactory;
 /**
  * Prefix of the three backup file names: "<backupID>.icc-facts", "<backupID>.icc-revIndex" and
  * "<backupID>.icc-index".
  */
 private final int                       backupID;
 private final String                    nameForStats;
 @Nullable
 private final String                    nameForDrillthrough;
 private final S_CubeDef                 cubeDef;
 private final S_MeasureGroupDef         measureGroupDef;
 /**
  * Indexed like facts, by each measure's facts column index; slots not written by a non-alias
  * measure stay null.
  */
 private final String[]                  factMeasureNames;
 /**
  * Parallel to facts: null means the column is untransformed. distinctTransform and restore set an
  * entry, and save writes it as its backup UUID, or -1 when null.
  */
 private final N_DistinctCountTransformKind[] factsTransformed;
 private final N_FactPageBitmapGutsContainer  bitmapContainer;
 private final N_FactPageTasks           tasks;
 private final N_MeasureGroup            measureGroup;
 /**
  * Sized to the full measure list, aliases included, and filled at each non-alias measure's facts
  * column index, so slots can be null; every reader below skips or rejects null slots.
  */
 private final OlapScalarEntityFactColumn[] facts;
 /**
  * Key is the hierarchy's tuple-dimensionality index. An entry removed by
  * invalidateReverseIndexMap is no longer saved, trimmed, cleaned up or reported in stats by this
  * page.
  */
 private final ConcurrentHashMap<Integer, OlapScalarEntityFactColumn> reverseIndexMap = new ConcurrentHashMap<Integer, OlapScalarEntityFactColumn>();
 /**
  * Doubles as the row count and as the id the next single-row add will use. It is raised in three
  * ways: per row by doAddFactsRow, by the batch total in onLoadCompleted, and from the backup in
  * restore.
  */
 private       AtomicInteger             nextRowId;

 public N_FactPage(N_BuildFactContext context, N_MeasureGroup measureGroup, S_FactPageRef ref, IOlapFactListFactory factsColumnListFactory, S_FactBitmapContainerFactory factsBitmapContainerFactory, int backupID,
                   String nameForStats, @Nullable String nameForDrillthrough,
                   S_SchemaDef schemaDef,
                   S_CubeDef cubeDef, S_MeasureGroupDef measureGroupDef) {
  // The bitmap container is built before the columns, and the tasks object last, after every
  // column exists, because it receives this page.
  this.LOCK = new ReentrantLock();
  this.nextRowId = new AtomicInteger();
  this.measureGroup = measureGroup;
  this.ref = ref;
  this.ref.setReferenced(this);
  this.factsColumnListFactory = factsColumnListFactory;
  this.backupID = backupID;
  this.nameForStats = nameForStats;
  this.nameForDrillthrough = nameForDrillthrough;
  this.cubeDef = cubeDef;
  this.measureGroupDef = measureGroupDef;
  this.bitmapContainer = factsBitmapContainerFactory.createBitmapContainer(context, measureGroup, nameForStats, schemaDef);
  final List<S_MeasureDef> measures = measureGroupDef.getMeasures();
  this.facts = new OlapScalarEntityFactColumn[measures.size()];
  this.factMeasureNames = new String[measures.size()];
  // Alias measures get no column of their own; each other measure gets one column from
  // createColumn and its name at the same facts index.
  for (S_MeasureDef measure : measures) {
   if (measure.isAlias()) {
    continue;
   }

   OlapScalarEntityFactColumn column = createColumn(measure);
   this.facts[measure.getFactsColumnIndex()] = column;
   this.factMeasureNames[measure.getFactsColumnIndex()] = measure.getName();
  }

  // One empty integer column per base hierarchy that the measure group marks for reverse indexing.
  measureGroupDef.getBaseHierarchiesWithReverseIndex().forEach(baseHier -> {
   int hierIdx = baseHier.getTupleDimensionalityIndex();
   OlapScalarEntityFactColumn factColumn = createColumnForReverseIndex(hierIdx);
   this.reverseIndexMap.put(hierIdx, factColumn);
  });

  // Left all null: a new page has no transformed column.
  this.factsTransformed = new N_DistinctCountTransformKind[this.facts.length];

  this.tasks = new N_FactPageTasks(context.getConfiguration(), schemaDef, this);

  OlapLoggers.BUILDER.info("[facts] created [" + measureGroup.getMeasureGroupName() + "] [" + nameForStats + "] :: @" + System.identityHashCode(this));
 }

 @NotNull
 private OlapScalarEntityFactColumn createColumnForReverseIndex(int hierIdx) {
  OlapBuilderIntegerTypeConverter type = new OlapBuilderIntegerTypeConverter();
  return type.createScalarEntityFactColumn(factsColumnListFactory, new OlapFactHierarchyIdxColumnId(this.cubeDef.getName(), this.measureGroupDef.getName(), hierIdx), OlapBuilderInputType.INTEGER);
 }

 public N_FactPageBitmapGutsContainer getBitmapContainer() {
  return bitmapContainer;
 }

 public int getNumberOfFacts() {
  return this.facts.length;
 }

 /**
  * May return null for a slot that has no column, such as an alias.
  */
 public OlapScalarEntityFactColumn getFacts(int index) {
  return this.facts[index];
 }

 /**
  * Returns null when the hierarchy has no reverse index or its entry was invalidated.
  */
 public OlapScalarEntityFactColumn getReverseIndexColumn(Integer hierarchyIdx) {
  return this.reverseIndexMap.get(hierarchyIdx);
 }

 public void invalidateReverseIndexMap(Integer hierarchyIdx) {
  this.reverseIndexMap.remove(hierarchyIdx);
 }

 /**
  * Null for slots without a column.
  */
 public String getFactMeasureNames(int index) {
  return this.factMeasureNames[index];
 }

 /**
  * Picks the column kind in order. COUNT aggregation gives a count column whatever the decoration.
  * Otherwise ARRAY decoration gives a vector column, and any other case gives a scalar column of
  * the measure's cube data type. restore also uses it to build a throwaway column for reading a
  * slot's saved bytes.
  */
 private OlapScalarEntityFactColumn createColumn(S_MeasureDef measure) {
  IOlapFactColumnId id = new OlapFactMeasureColumnId(this.cubeDef.getName(), this.measureGroupDef.getName(), measure.getName());
  OlapAggregationType hierarchyAggregationType = measure.getHierarchyAggregationType();
  OlapBuilderInputType cubeDataType = measure.getCubeDataType();
  OlapBuilderColumnDecorationType cubeDataTypeDecoration = measure.getCubeDataTypeDecoration();
  if (hierarchyAggregationType == OlapAggregationType.COUNT) {
   return new OlapNewCountScalarEntityFactColumn(this.factsColumnListFactory, id, cubeDataType);
  }
  else if (cubeDataTypeDecoration == OlapBuilderColumnDecorationType.ARRAY) {
   return cubeDataType.createScalarEntityVectorFactColumn(this.factsColumnListFactory, id);
  }
  else {
   return cubeDataType.createScalarEntityFactColumn(this.factsColumnListFactory, id);
  }
 }

 /**
  * Releases null-free fact columns, then the reverse-index columns present in the map, then the
  * bitmap container's resources.
  */
 public void cleanupResources(OlapFileCleaner fileCleaner) {
  for (OlapScalarEntityFactColumn fact : this.facts) {
    if (fact != null) {
      fact.cleanupResources(fileCleaner);
    }
  }

  this.reverseIndexMap.values().forEach(column -> column.cleanupResources(fileCleaner));

  this.bitmapContainer.cleanupResources(fileCleaner);
 }

 public S_FactPageRef getRef() {
  return ref;
 }

 @SuppressWarnings("unused")
 public int getBackupID() {
  return this.backupID;
 }

 public String getName() {
  return this.ref.toString();
 }

 @Override
 public String getNameForStats() {
  return nameForStats;
 }

 /**
  * Looks the measure up by its position in the measure group's list, not by facts column index as
  * the column accessors do.
  */
 public String getMeasureName(int columnIdx) {
  List<S_MeasureDef> measures = this.measureGroupDef.getMeasures();
  S_MeasureDef measure = measures.get(columnIdx);
  return measure.getName();
 }

 /**
  * Resolves user measures to the single measure they wrap, then reads the facts slot of that
  * underlying measure. The error message reports the indexes of the measure passed in, not those
  * of the underlying one.
  */
 public OlapScalarEntityFactColumn getColumn(S_MeasureDef measureDef) {
  S_MeasureDef underlyingMeasureDef = extractUnderlyingMeasure(measureDef);
  OlapScalarEntityFactColumn column = this.facts[underlyingMeasureDef.getFactsColumnIndex()];
  if (column == null) {
   S_MeasureIndex index = measureDef.getIndex();
   throw new RuntimeException("internal error: missing facts column for measure [" + measureDef.getName() + "] [" + index.getDefIndex() + "/" + index.getFactsColumnIndex() + "]");
  }

  return column;
 }

 /**
  * Recurses through chains of user measures: a user measure U referencing user measure V, which
  * references base measure M, resolves to M. Any user measure in the chain with zero or two or
  * more references throws.
  */
 private S_MeasureDef extractUnderlyingMeasure(S_MeasureDef measureDef) {
  S_MeasureDef underlyingMeasureDef;
  if (measureDef instanceof S_UserMeasureDef) {
   S_UserMeasureDef userMeasureDef = (S_UserMeasureDef) measureDef;
   List<S_MeasureDef> refMeasureDefs = userMeasureDef.getRefMeasureDefs();
   if (refMeasureDefs.size() != 1) {
    throw new RuntimeException("internal error: user defined measure [" + measureDef.getName() + "] with formula not supported");
   }

   underlyingMeasureDef = extractUnderlyingMeasure(refMeasureDefs.get(0));
  }
  else {
   underlyingMeasureDef = measureDef;
  }

  return underlyingMeasureDef;
 }

 /**
  * Returns columns in the same order as the definitions and throws at the first measure without a
  * column.
  */
 public OlapScalarEntityFactColumn[] getColumns(S_MeasureDef[] measureDefs) {
  OlapScalarEntityFactColumn[] columns = new OlapScalarEntityFactColumn[measureDefs.length];
  for (int ii = 0; ii < measureDefs.length; ii++) {
   S_MeasureDef measureDef = measureDefs[ii];
   OlapScalarEntityFactColumn column = getColumn(measureDef);
   columns[ii] = column;
  }

  return columns;
 }

 public void getInformationForPerformanceTests(OlapSchemaInformationForTests info) {
  this.bitmapContainer.getInformationForPerformanceTests(info);
 }

 public void dumpIndex(File out) {
  this.bitmapContainer.dumpIndex(out);
 }

 /**
  * Row count comes from nextRowId, and sizes come from the bitmap container and each column. A
  * measure column's aggregation is found by matching its id column name against measure names; no
  * match gives "n/a". Reverse-index columns are tagged with OlapMeasureStats.reverseIndex and
  * always report no nulls. Per-level stats are produced last by the bitmap container.
  */
 public void createStats(OlapStatsContext context, OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats, Set<OlapDimension> dimensions) {
  long rowCount = this.nextRowId.get();
  long bitmapCount = this.bitmapContainer.getBitmapCount();
  long bitmapsRamSize = this.bitmapContainer.sizeOf();
  long bitmapsFilesSize = this.bitmapContainer.getBitmapsFilesSize();
  long bitmapsFilesLostSize = this.bitmapContainer.getBitmapsFilesLostSize();
  
  Map<String, String> aggregations = new HashMap<>();
  List<S_MeasureDef> measures = this.measureGroupDef.getMeasures();
  for (S_MeasureDef measure : measures) {
   aggregations.put(measure.getName(), measure.getHierarchyAggregationType().getFriendlyName());
  }

  String partitionId = getNameForStats();
  
  List<OlapMeasureStats> measuresStats = new ArrayList<>();
  for (OlapScalarEntityFactColumn factColumn : this.facts) {
   if (factColumn != null) {
    String name = factColumn.getId().getColumnName();
    String aggregationType = aggregations.get(name);
    String dataType = factColumn.getFactDataType().name();
    String columnType = factColumn.getFriendlyTypeName();
    long ramSize = factColumn.sizeOf();
    long filesSize = factColumn.sizeOfFiles();
    measuresStats.add(new OlapMeasureStats(name, aggregationType == null ? "n/a" : aggregationType, dataType, columnType, ramSize, filesSize, factColumn.hasNulls()));
   }


  }

  List<OlapMeasureStats> reverseIndex = new ArrayList<>();
  this.reverseIndexMap.forEach((hierIdx, reverseColumn) -> {
      String reverseName = reverseColumn.getId().getColumnName();
      String reverseDataType = reverseColumn.getFactDataType().name();
      String reverseColumnType = reverseColumn.getFriendlyTypeName();
      long reverseRamSize = reverseColumn.sizeOf();
      long reverseFilesSize = reverseColumn.sizeOfFiles();
      reverseIndex.add(new OlapMeasureStats(reverseName, OlapMeasureStats.reverseIndex, reverseDataType, reverseColumnType, reverseRamSize, reverseFilesSize, false));
  });

  partitionsStats.add(new OlapFactsPartitionStats(partitionId, rowCount, bitmapCount, bitmapsRamSize, bitmapsFilesSize, bitmapsFilesLostSize, measuresStats, reverseIndex));
  
  this.bitmapContainer.createLevelStats(statsPerLevel, dimensions);
 }

 /**
  * Reports only the partition id, the row count and the bitmap count. The sizes go out as 0 and
  * the measure and reverse-index lists are empty.
  */
 public void createIncrLoadStats(List<OlapFactsPartitionStats> partitionsStats) {
  String partitionId = getNameForStats();
  long rowCount = this.nextRowId.get();
  long bitmapCount = this.bitmapContainer.getBitmapCount();
  long bitmapsRamSize = 0L;
  long bitmapsFilesSize = 0L;
  long bitmapsFilesLostSize = 0L;
  List<OlapMeasureStats> measuresStats = Collections.emptyList();
  List<OlapMeasureStats> reverseIndexStats = Collections.emptyList();
  
  partitionsStats.add(new OlapFactsPartitionStats(partitionId, rowCount, bitmapCount, 0L, 0L, 0L, measuresStats,
          reverseIndexStats));
 }

 public void addFactsRows(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats, OlapFactRowAggregationType rowAggregationType, N_FactPageBatchHierarchiesInfo info) {
  // When cancelling, the batch is dropped without being queued, so it does not count toward the
  // row total.
  if (context.isCancelling()) {
   return;
  }

  doAddFactsRows(context, stats, rowAggregationType, info);
 }

 private void doAddFactsRows(N_CancellingContext context, @Nullable OlapSchemaFactsBuilderStats stats, OlapFactRowAggregationType rowAggregationType, N_FactPageBatchHierarchiesInfo info) {
  // The batch path only appends rows. Cell aggregation needs an existing row to be found and
  // merged, which only doAddFactsRow does, so a row type that aggregates over cells is rejected.
  if (rowAggregationType != null && rowAggregationType.aggregatesOverCell()) {
   throw new RuntimeException("internal error: facts-aggregation not supported in batch processing");
  }

  // add rows to task queue
  this.tasks.addBatch(context, stats, info);

  // process tasks
  this.tasks.process(context, stats);
 }

 public void addFactsRow(@Nullable OlapSchemaFactsBuilderStats stats, OlapFactRowAggregationType rowAggregationType, S_MemberList members, OlapMeasureMember[] measureMembers, Object[] values) {
  doAddFactsRow(stats, rowAggregationType, members, measureMembers, values);
 }

 private void doAddFactsRow(@Nullable OlapSchemaFactsBuilderStats stats, OlapFactRowAggregationType rowAggregationType, S_MemberList members, OlapMeasureMember[] measureMembers, Object[] values) {
  // Checked before lock() to count contention. It is a non-atomic hint, so the counter can miss or
  // over-count a contended lock.
  if (this.LOCK.isLocked() && stats != null) {
   stats.onPageLock();
  }

  // Time spent waiting for the lock is recorded only when stats are given.
  final long startNS = System.nanoTime();
  this.LOCK.lock();
  if (stats != null) {
   stats.onPageLockNS(System.nanoTime() - startNS);
  }

  try {
   // -1 means the row is appended. Only for a row type that aggregates over cells is the container
   // asked for an existing row with the same members; if one exists, its values are merged and the
   // row count does not change.
   int existingRowId = -1;
   if (rowAggregationType != null && rowAggregationType.aggregatesOverCell()) {
    existingRowId = this.bitmapContainer.getRowId(members);
   }

   if (existingRowId == -1) {
    // addRow reads nextRowId as the new row's id before the increment. The first row gets id 0 and
    // the count becomes 1; the second gets id 1 and the count becomes 2.
    addRow(members, measureMembers, values);
    this.nextRowId.incrementAndGet();
   }
   else {
    aggregateRow(existingRowId, rowAggregationType, measureMembers, values);
   }
  } finally {
   this.LOCK.unlock();
  }
 }

 /**
  * Indexes the members under the new row id first, then appends one value per non-alias measure.
  * measureMembers and measureValues are parallel arrays, and a measure whose slot has no column
  * throws.
  */
 private void addRow(S_MemberList members, OlapMeasureMember[] measureMembers, Object[] measureValues) {
  this.bitmapContainer.addFactsRow(this, members, this.nextRowId.get());

  for (int ii = 0; ii < measureMembers.length; ii++) {
   OlapMeasureMember measure = measureMembers[ii];
   S_MeasureIndex index = measure.getMeasureIndex();
   if (!index.isAlias()) {
    Object value = measureValues[ii];
    OlapScalarEntityFactColumn column = this.facts[index.getFactsColumnIndex()];
    if (column == null) {
     throw new RuntimeException("internal error: missing facts column [" + getNameForStats() + "] [" + ii + "] [" + measure.getNameX() + "] [" + index.getDefIndex() + "] [" + index.getFactsColumnIndex() + "]");
    }

    column.addNewValue(value);
   }
  }
 }

 /**
  * Merges values into the row existingRowId in place through the column's setValueAt with the row
  * aggregation type. A null value is skipped when that type ignores nulls and is passed on
  * otherwise. Alias measures are skipped as in addRow.
  */
 private void aggregateRow(int existingRowId, OlapFactRowAggregationType rowAggregationType, OlapMeasureMember[] measureMembers, Object[] measureValues) {
  for (int ii = 0; ii < measureMembers.length; ii++) {
   OlapMeasureMember measure = measureMembers[ii];
   S_MeasureIndex index = measure.getMeasureIndex();
   if (!index.isAlias()) {
    Object value = measureValues[ii];
    if (value != null || !rowAggregationType.ignoreNulls()) {
     OlapScalarEntityFactColumn column = this.facts[index.getFactsColumnIndex()];
     if (column == null) {
      throw new RuntimeException("internal error: missing facts column [" + getNameForStats() + "] [" + ii + "] [" + measure.getNameX() + "] [" + index.getDefIndex() + "] [" + index.getFactsColumnIndex() +
                                 "]");
     }

     column.setValueAt(existingRowId, value, rowAggregationType);
    }
   }
  }
 }

 public void onDimensionChanged(N_BuildSchemaContext context, N_MeasureGroup measureGroup, S_SchemaDef schemaDef, S_HollowUpdate hollowUpdate) {
  // Held on globalLOCK so a dimension change does not overlap load completion or distinct-count
  // work on this page.
  synchronized (this.globalLOCK) {
   this.bitmapContainer.onDimensionChanged(context, measureGroup, schemaDef, hollowUpdate);
  }
 }

 /**
  * Both full-load callbacks run the same non-incremental completion; restoring only shows up in
  * the log.
  */
 public void onProcessTablePartitionCompleted(N_CancellingContext context) {
  OlapLoggers.BUILDER.info("[facts] process completed for partition  [" + getNameForStats() + "]");

  synchronized (this.globalLOCK) {
   onLoadCompleted(context, null, false);
  }
 }

 public void onProcessFactsCompleted(N_CancellingContext context, boolean restoring) {
  OlapLoggers.BUILDER.info("[facts] process completed for partition [" + getNameForStats() + "] [restoring:" + restoring + "]");

  synchronized (this.globalLOCK) {
   onLoadCompleted(context, null, false);
  }
 }

 /**
  * Runs incremental completion with the caller's logger, which updates only the row count.
  */
 public void onIncrLoadProcessFactsCompleted(N_CancellingContext context, Logger builder, boolean restoring) {
  if (builder.isInfoEnabled()) {
   builder.info("[facts] incr. load process completed for partition [" + getNameForStats() + "] [restoring:" + restoring + "]");
  }

  synchronized (this.globalLOCK) {
   onLoadCompleted(context, builder, true);
  }
 }

 /**
  * Must run after all batches and rows for the load have been added. It reconciles the batch row
  * count, then, for full loads only, finishes the bitmap index, trims the columns and compacts the
  * index.
  */
 private void onLoadCompleted(N_CancellingContext context, @Nullable Logger logger, boolean incrLoad) {
  if (logger == null) {
   logger = OlapLoggers.BUILDER;
  }
  
  if (incrLoad) {
   if (logger.isInfoEnabled()) {
    logger.info("[facts] incr. load completed [" + getNameForStats() + "] :: @" + System.identityHashCode(this));
   }
  }
  else {
   if (logger.isInfoEnabled()) {
    logger.info("[facts] load completed [" + getNameForStats() + "] :: @" + System.identityHashCode(this));
   }
  }

  // The tasks return how many rows the batch path produced; 0 means none. With 500 batch rows and
  // nextRowId 0, the count becomes 500. With nextRowId 10 from single-row adds, a full load
  // throws, while an incremental load overwrites it with 500.
  int nextRowIdFromBatch = this.tasks.onFactsProcessingCompleted();
  if (nextRowIdFromBatch > 0) {
   if (this.nextRowId.get() > 0 && !incrLoad) {
    throw new RuntimeException("internal error: mix add-rows [" + nextRowIdFromBatch + "] w/ add-row [" + this.nextRowId.get() + "]");
   }

   this.nextRowId.set(nextRowIdFromBatch);
  }

  // Incremental completion stops here and leaves index finishing, trimming and compaction undone.
  if (incrLoad) {
   return;
  }
  
  this.bitmapContainer.onLoadCompleted(context);


  if (cubeDef.isIncrLoadActive()) {
   // cannot call trimToSize()
   return;
  }

  // Trims every present fact column and every reverse-index column, then compacts the bitmap
  // index; none of this runs when the cube has incremental load active.
  OlapLoggers.BUILDER.info("[facts] trimming columns for partition [" + getNameForStats() + "] [" + this.facts.length + "]");
  for (OlapScalarEntityFactColumn fact : this.facts) {
    if (fact != null) {
      fact.trimToSize();
    }
  }

  this.reverseIndexMap.values().forEach(column -> column.trimToSize());

  OlapLoggers.BUILDER.info("[facts] compacting index for partition [" + getNameForStats() + "]");
  this.bitmapContainer.compact();
 }

 /**
  * True as soon as any present fact column reports nulls; an empty or all-null facts array gives
  * false.
  */
 public boolean hasNulls() {
  for (int ii = 0; ii < this.facts.length; ii++) {
   OlapScalarEntityFactColumn column = this.facts[ii];
   if (column != null) {
    if (column.hasNulls()) {
     return true;
    }
   }
  }

  return false;
 }

 /**
  * Resolves the reference through the measure group, then goes through getColumn, so a measure
  * without a column throws instead of returning false.
  */
 public boolean hasNulls(S_MeasureRef measureRef) {
  S_MeasureDef measureDef = this.measureGroupDef.resolveMeasure(measureRef);
  OlapScalarEntityFactColumn column = getColumn(measureDef);
  return column.hasNulls();
 }

 @Override
 @Nullable
 public OlapBitmap getForRead(S_MemberDef memberDef) {
  return this.bitmapContainer.getForRead(memberDef.getFactHierIdx(), memberDef.getFactMemberIdx());
 }

 @Override
 public int getNumberOfRows() {
  // Same value as sizeInRows: nextRowId, the size of every bitmap built here.
  return this.nextRowId.get();
 }

 @Override
 public boolean isIndexing(S_MemberDef s_memberDef) {
  return this.isIndexingHierarchy(s_memberDef.getFactHierIdx());
 }

 @Override
 public S_MeasureGroupDef getMeasureGroupDef() {
  return this.measureGroupDef;
 }

 @Override
 public String toString() {
  return this.getName();
 }

 // only usable for TESTS
 public OlapScalarEntityFactColumn[] factsColumnForTests__() {
  return this.facts;
 }

 /**
  * Resolves user measures first; a slot without a column yields null from dt_getFactColumn.
  */
 public boolean measureHasNullsInFactColumns(OlapMeasureMember measure) {
  return dt_getFactColumn(measure).hasNulls();
 }

 public int sizeInRows() {
  return this.nextRowId.get();
 }

 /**
  * Builds an AND of bitmaps sized to the row count. It adds, in order, the cached bitmaps for the
  * tuple's dimensionality with overwritten hierarchies, then the sub-cubes, then the visual
  * totals, then one bitmap per standard or category member of the tuple. A member on a hierarchy
  * in the visual totals dimensionality is counted but not added, since the visual totals already
  * restrict that hierarchy.
  */
 public IBitmapAndTor createGlobalBitmapFor(N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                                            @Nullable List<S_RequestSubCubeDef> subCubes) {
  N_MdxRequestBitmapCache bitmapCache = requestContext.getOrCreateBitmapCache(this);
  IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor(this.nextRowId.get());
  bitmapCache.addToTor(requestContext, andTor, tupleDef.getClusterTupleDimensionality(), overwrittenHierarchies);
  bitmapCache.addToTor(requestContext, andTor, subCubes);
  S_TupleDimensionalityDef visualDimensionality;
  if(visualTotals != null) {
    visualTotals.addToTor(requestContext, andTor, this);
    visualDimensionality = visualTotals.getDimensionality();
  }
  else {
   visualDimensionality = null;
  }

  // One-element arrays let the lambda below increment counters, which a captured local would not
  // allow.
  final int tupleMemberCount[]         = new int[] { 0 };
  final int tupleMembersMappedCount[]  = new int[] { 0 };
  tupleDef.forEach((type, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
   if (type.isStandard()) {
    tupleMemberCount[0]++;
    if (visualDimensionality != null && visualDimensionality.isIn(hierarchyIndex)) {
     return;
    }
    
    // A standard member with no bitmap in this page adds nothing and does not count as mapped.
    OlapBitmap forRead = this.bitmapContainer.getForRead(hierarchyIndex, memberIndex);
    if (forRead != null) {
     andTor.add(forRead);
     tupleMembersMappedCount[0]++;
    }
   }
   else if (type.isCategory()) {
    tupleMemberCount[0]++;
    if (visualDimensionality != null && visualDimensionality.isIn(hierarchyIndex)) {
     return;
    }

    // Category bitmaps come from the request context, which builds or reuses them per page, scope,
    // hierarchy, member and cache id.
    OlapBitmap cBitmap = requestContext.getOrCreateCategoryBitmap(this, info.scope, hierarchyIndex, memberIndex, info.cacheId);
    if (cBitmap != null) {
     andTor.add(cBitmap);
     tupleMembersMappedCount[0]++;
    }
   }
  });

  // The tuple had members but none of them added a bitmap. If there are also no defaults, slicer,
  // sub-select, visual totals or sub-cubes, a fresh AND with nothing added is returned, dropping
  // anything added earlier. createBitmapVisitor then treats that result as all rows.
  if (tupleMemberCount[0] > 0 && tupleMembersMappedCount[0] == 0) {
   if (bitmapCache.emptyDefaults() && requestContext.getSlicer() == null && requestContext.getSubSelect() == null && visualTotals == null && (subCubes == null || subCubes.isEmpty())) {
    return OlapBitmapAggregation.createOlapBitmapAndtor(this.nextRowId.get());
   }
  }

  return andTor;
 }

 public OlapBitmapVisitor createBitmapVisitor(N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                                              @Nullable List<S_RequestSubCubeDef> subCubes) {
  // An AND with nothing added means no restriction: it becomes an all-ones bitmap of the row
  // count, so for 1000 rows, ids 0 to 999.
  IBitmapAndTor andTor = createGlobalBitmapFor(requestContext, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
  if (andTor.noAdds()) {
   return OlapBitmapFactory.createBitmapAllOnes(this.nextRowId.get());
  }
  else {
   return andTor;
  }
 }

 @Nullable
 public OlapBitmap createSetSeedBitmap(N_MdxRequestContext requestContext, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals,
                                       @Nullable List<S_RequestSubCubeDef> subCubes) {
  // Returns null instead of an all-ones bitmap when nothing restricted the rows; callers must
  // treat null as every row.
  IBitmapAndTor andTor = createGlobalBitmapFor(requestContext, tupleDef, overwrittenHierarchies, visualTotals, subCubes);
  OlapBitmap bitmap;
  if (andTor.noAdds()) {
   bitmap = null;
  }
  else {
   bitmap = andTor.asBitmap();
  }

  return bitmap;
 }

 // ==[ DISTINCT COUNT ]==============================================================================================

 public List<Integer> getDistinctTransformableColumns() {
  // Walks positions 0 to measures.size() minus one. facts has the same length, so each position is
  // a valid facts slot for isDistinctTransformable.
  synchronized (this.globalLOCK) {
   final List<S_MeasureDef> measures = this.measureGroupDef.getMeasures();
   List<Integer> columns = new ArrayList<>();
   for (int ii = 0; ii < measures.size(); ii++) {
    if (isDistinctTransformable(ii)) {
     columns.add(Integer.valueOf(ii));
    }
   }

   return columns;
  }
 }

 /**
  * Requires all three: a column in the slot, DISTINCT_COUNT aggregation on the measure at that
  * list position, and the column's own agreement under the cube's distinct-count optimisation
  * type.
  */
 private boolean isDistinctTransformable(int columnIdx) {
  synchronized (this.globalLOCK) {
   if (this.facts[columnIdx] == null) {
    return false;
   }

   final List<S_MeasureDef> measures = this.measureGroupDef.getMeasures();
   S_MeasureDef measure = measures.get(columnIdx);
   OlapAggregationType aggregationType = measure.getHierarchyAggregationType();
   DistinctCountOptimType distinctCountOptim = this.cubeDef.getDistinctCountOptimType();
   boolean res = aggregationType == OlapAggregationType.DISTINCT_COUNT && this.facts[columnIdx].shouldTransformToDistinctCount(distinctCountOptim);
   return res;
  }
 }

 /**
  * Adds this column's values to the caller's sorted list; distinctTransform takes such a list as
  * uniqueFacts when rewriting the column. A slot without a column throws.
  */
 public void addAllDistincts(N_OlapContext context, CdISortedList<Comparable> uniqueFacts, int columnIdx) {
  synchronized (this.globalLOCK) {
   OlapScalarEntityFactColumn column = this.facts[columnIdx];
   if (column == null) {
    throw new RuntimeException("internal error: missing facts column [" + columnIdx + "]");
   }

   column.addAllDistincts(context, uniqueFacts);
  }
 }

 /**
  * Swaps the column for the transformer's result and records the transform kind, which comes back
  * through the one-element array. The returned pair is (size before, size after): RAM sizes when
  * the old column was in memory, file sizes otherwise. For example, 800 before and 200 after gives
  * (800, 200).
  */
 public CdPair<Long, Long> distinctTransform(N_OlapContext context, OlapFileCleaner fileCleaner, CdISortedList<Comparable> uniqueFacts, int columnIdx) {
  synchronized (this.globalLOCK) {
   OlapScalarEntityFactColumn column = this.facts[columnIdx];
   N_DistinctCountTransformKind[] factsTransformation = new N_DistinctCountTransformKind[1];
   if (column == null) {
    throw new RuntimeException("internal error: missing facts column [" + columnIdx + "]");
   }

   this.facts[columnIdx] = N_DistinctCountTransformer.transformUniqueFacts(context, fileCleaner, factsTransformation, column, uniqueFacts);
   this.factsTransformed[columnIdx] = factsTransformation[0];
   final CdPair<Long, Long> res;
   if (column.isInMemory()) {
    res = new CdPair<Long, Long>(column.sizeOf(), this.facts[columnIdx].sizeOf());
   }
   else {
    res = new CdPair<Long, Long>(column.sizeOfFiles(), this.facts[columnIdx].sizeOfFiles());
   }

   return res;
  }
 }

 // ==[ BACKUP - RESTORE ]==============================================================================================

 public void save(N_BackupContext context, OlapEngineBackupConfiguration configuration, File dir) throws IOException {
  if (context.isCancelling()) {
   return;
  }

  long startMSTotal = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] saving partition [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "]");

  // facts
  long startMS = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] saving partition facts [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [measure-count:" + this.facts.length + "]");
  File file = new File(dir, backupID + ".icc-facts");
  S_BackupOutputStream out = new S_BackupOutputStream(configuration, file);
  try {
   // Header: the row count, then the column count negated. With 3 slots it writes -3. The negative
   // sign tells restore that slots without a column were written with no bytes, while each present
   // column is preceded by its transform id.
   out.writeInt(this.nextRowId.get());
   out.writeInt(-this.facts.length);

   List<S_MeasureDef> measureDefs = this.measureGroupDef.getMeasures();
   OlapLoggers.BACKUP_X.debug("[backup] saving partition facts [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [" + this.facts.length + "] [" + measureDefs.size() + "]");

   for (int ii = 0; ii < this.facts.length; ii++) {
    S_MeasureDef measureDef = measureDefs.get(ii);
    if (this.facts[ii] == null) {
     OlapLoggers.BACKUP_X.debug("[backup]                measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [ignored]");
    }
    else {
     OlapScalarEntityFactColumn fact = this.facts[ii];
     N_DistinctCountTransformKind transformation = this.factsTransformed[ii];
     OlapLoggers.BACKUP_X.debug("[backup]                measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [" + fact.getId()
                                .toStringForLogs() + "] [" + fact.getFriendlyTypeName() + "] [transformation:" + transformation + "]");

     // -1 marks an untransformed column; restore turns any other value back into the transform
     // kind before reading the column.
     out.writeInt(transformation != null ? transformation.getBackupUUID() : -1);
     fact.save(context, out);
    }
   }

   if (!context.isCancelling()) {
    out.sync();
   }
  } finally {
   out.close();
  }

  OlapLoggers.BACKUP_X.debug("[backup] saved partition facts [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMS) + " ]");

  // rev index
  long startMSRevIndex = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] saving reverse Index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [measure-count:" + this.facts.length + "]");
  File revIndexFile = new File(dir, backupID + ".icc-revIndex");
  S_BackupOutputStream revIndexOut = new S_BackupOutputStream(configuration, revIndexFile);
  try {
   // Same sign convention: the negated entry count, then for each entry its hierarchy index
   // followed by the column's data.
   revIndexOut.writeInt(-this.reverseIndexMap.size());
   for (Integer hierIdx : this.reverseIndexMap.keySet()) {
    revIndexOut.writeInt(hierIdx);
    this.reverseIndexMap.get(hierIdx).save(context, revIndexOut);
   }

   if (!context.isCancelling()) {
    revIndexOut.sync();
   }
  } finally {
   revIndexOut.close();
  }

  OlapLoggers.BACKUP_X.debug("[backup] saved Reverse Index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMSRevIndex) + " ]");

  // bitmaps
  long startMSIndex = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] saving partition index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "]");
  File indexFile = new File(dir, backupID + ".icc-index");
  S_BackupOutputStream indexOut = new S_BackupOutputStream(configuration, indexFile);
  try {
   // The bitmap container writes its own format into the index file.
   this.bitmapContainer.save(context, indexOut);
   if (!context.isCancelling()) {
    indexOut.sync();
   }
  } finally {
   indexOut.close();
  }

  OlapLoggers.BACKUP_X.debug("[backup] saved partition index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMSIndex) + " ]");

  OlapLoggers.BACKUP_X.debug("[backup] saved partition [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMSTotal) + " ]");
 }

 /**
  * Reads the three files written by save, in the same order, into a page built with the same
  * measure group. A cancel seen at entry reads nothing.
  */
 public void restore(N_RestoreContext context, OlapEngineBackupConfiguration configuration, File dir) throws IOException {
  if (context.isCancelling()) {
   return;
  }

  long startMSTotal = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] restoring partition [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "]");

  // facts
  long startMS = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] restoring partition facts [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "]");
  File file = new File(dir, backupID + ".icc-facts");
  S_BackupInputStream in = new S_BackupInputStream(configuration, file);
  try {
   // The row count is restored first and handed to the tasks object before any column is read.
   this.nextRowId.set(in.readInt());
   this.tasks.restore(this.nextRowId.get());
   if (context.isVersion0()) {
    // skip old garbage
    int hierarchies = in.readInt();
    for (int ii = 0; ii < hierarchies; ii++) {
     in.readInt();
    }
   }

   int columnCount = in.readInt();
   // The sign selects the format and the magnitude must equal the slot count; a page with 4 slots
   // reading -3 or 3 throws.
   int factsLength = Math.abs(columnCount);
   if (factsLength != this.facts.length) {
    throw new RuntimeException("internal error: unexpected column count [" + columnCount + "] [" + this.facts.length + "]");
   }
   OlapLoggers.BACKUP_X.debug("[backup] restoring partition facts [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [measures:" + columnCount + "]");
   
   List<S_MeasureDef> measureDefs = this.measureGroupDef.getMeasures();
   // Negative count: slots without a column have no bytes in the file and are skipped, matching
   // save.
   if (columnCount < 0) {
    for (int ii = 0; ii < this.facts.length; ii++) {
     S_MeasureDef measureDef = measureDefs.get(ii);
     if (this.facts[ii] == null) {
      // ignored (e.g. alias)
      OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [ignored]");
     }
     else {
      OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [restoring]");

      int backupUUID = in.readInt();
      // A transformed column is first replaced by an empty column of the transform's kind, so the
      // saved transformed data is read into a matching layout.
      N_DistinctCountTransformKind transformation = backupUUID != -1 ? N_DistinctCountTransformKind.valueOf(backupUUID) : null;
      this.factsTransformed[ii] = transformation;
      if (transformation != null) {
       this.facts[ii] = this.facts[ii].createColumnForDistinctCountTransform(transformation);
      }
      OlapScalarEntityFactColumn fact = this.facts[ii];
      OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [" + fact.getId()
                                 .toStringForLogs() + "] [" + fact.getFriendlyTypeName() + "] [transformation:" + transformation + "]");

      fact.restore(context, in);
     }
    }
   }
   else {
    // Non-negative count: every slot has a transform id and column data in the file, including
    // slots this page has no column for.
    for (int ii = 0; ii < this.facts.length; ii++) {
     S_MeasureDef measureDef = measureDefs.get(ii);
     OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [" + (this.facts[ii] == null) + "]");

     int backupUUID = in.readInt();
     N_DistinctCountTransformKind columnTransformation = backupUUID != -1 ? N_DistinctCountTransformKind.valueOf(backupUUID) : null;
     OlapScalarEntityFactColumn factColumn = this.facts[ii];
     if (factColumn == null) {
      // no facts column here: create one to read its saved data
      OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] [" + (this.facts[ii] == null) + "] [create]");
      factColumn = createColumn(measureDef);
     }
     if (columnTransformation != null) {
      factColumn = factColumn.createColumnForDistinctCountTransform(columnTransformation);
     }

     OlapLoggers.BACKUP_X.debug("[backup]                   measure [" + this.nameForStats + "] [" + ii + "] [" + measureDef.getName() + "] [alias:" + measureDef.isAlias() + "] ["
                                + factColumn.getId()
                                .toStringForLogs() + "] [" + factColumn.getFriendlyTypeName() + "] [measure:" + ii + "] [transformation:" + columnTransformation + "]");

     factColumn.restore(context, in);

     // columns created only for reading are not kept
     if (this.facts[ii] != null) {
      this.factsTransformed[ii] = columnTransformation;
      this.facts[ii] = factColumn;
     }
    }
   }

   in.sync();
  } finally {
   in.closeQuietly();
  }

  OlapLoggers.BACKUP_X.debug("[backup] restored partition facts [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMS) + " ]");

  // rev index
  long startMSRevIndex = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] restoring reverse Index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [measure-count:" + this.facts.length + "]");
  File revIndexFile = new File(dir, backupID + ".icc-revIndex");
  // The reverse-index file is optional. When it is missing, the empty columns built by the
  // constructor stay in the map. When it is present, the map is cleared and filled only from the
  // file.
  if (revIndexFile.exists()) {
   S_BackupInputStream revIndexIn = new S_BackupInputStream(configuration, revIndexFile);
   try {
    // The stored size is negated, so -2 becomes 2 entries to read.
    int size = -revIndexIn.readInt();
    this.reverseIndexMap.clear();
    for (int i = 0; i < size; i++) {
     int hierIdx = revIndexIn.readInt();
     OlapScalarEntityFactColumn factColumn = createColumnForReverseIndex(hierIdx);
     factColumn.restore(context, revIndexIn);
     this.reverseIndexMap.put(hierIdx, factColumn);
    }
   } finally {
    revIndexIn.closeQuietly();
   }
   OlapLoggers.BACKUP_X.debug("[backup] restoring Reverse Index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMSRevIndex) + " ]");
  } else {
   OlapLoggers.BACKUP_X.debug("[backup] empty Reverse Index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMSRevIndex) + " ]");
  }

  // bitmaps
  long startMSIndex = System.currentTimeMillis();
  OlapLoggers.BACKUP_X.debug("[backup] restoring partition index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "]");
  File indexFile = new File(dir, backupID + ".icc-index");
  S_BackupInputStream indexIn = new S_BackupInputStream(configuration, indexFile);
  try {
   // Must come after the facts, since the file holds the bitmap index as a separate section.
   this.bitmapContainer.restore(context, indexIn);

   indexIn.sync();
  } finally {
   indexIn.closeQuietly();
  }

  OlapLoggers.BACKUP_X.debug("[backup] restored partition index [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMSIndex) + " ]");

  // total
  this.bitmapContainer.calculateMegaHack();
  OlapLoggers.BACKUP_X.info("[backup] restored partition [" + this.nameForStats + "/" + this.backupID + "] for schema [" + this.cubeDef.getSchemaName() + "] [ " + CdTimeUtils.formatMillisEx(startMSTotal) + " ]");
 }

 // ==[ IOlapBitmapForCJ ]==============================================================================================

 public void addForCj(OlapBitmapCollector bitmapAndTor, S_FactTupleDef tuple) {
  tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
   if (memberType.isStandard()) {
    OlapBitmap bitmap = this.bitmapContainer.getForRead(hierarchyIndex, memberIndex);
    bitmapAndTor.add(bitmap == null ? getAllBitmap() : bitmap);
   }
   else if (memberType.isAll()) {
    bitmapAndTor.add(getAllBitmap());
   }
  });
 }

 /**
  * Same rule for a single member, except that a member that is neither standard nor All throws.
  */
 public void addForCj(OlapBitmapCollector bitmapAndTor, S_MemberDef member) {
  if (member.isStandard()) {
   OlapBitmap bitmap = this.bitmapContainer.getForRead(member.getFactHierIdx(), member.getFactMemberIdx());
   bitmapAndTor.add(bitmap == null ? getAllBitmap() : bitmap);
  }
  else if (member.isAll()) {
   bitmapAndTor.add(getAllBitmap());
  }
  else {
   throw new CdShouldNotBeHereProgrammingException();
  }
 }

 /**
  * ANDs the cached bitmaps for the cross-join dimensionality. It then passes the union of that
  * dimensionality with the slicer and sub-select dimensionality to requestContext.addDefaults,
  * which calls addForCj for each member it supplies. With nothing added, the shared OlapOneBitmap
  * instance is returned instead of a materialised bitmap.
  */
 public OlapBitmap createGlobalBitmapForCj(N_MdxRequestContext requestContext, OlapTupleDimensionality cjTupleDimensionality) {
  N_MdxRequestBitmapCache bitmapCache = requestContext.getOrCreateBitmapCache(this);
  IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor(this.nextRowId.get());
  bitmapCache.addToTor(requestContext, andTor, cjTupleDimensionality, null);

  S_TupleDimensionality slicerAndSubDim = bitmapCache.getSlicerAndSubDim();
  requestContext.addDefaults(cjTupleDimensionality.union(slicerAndSubDim), member -> addForCj(andTor, member));
  return andTor.noAdds() ? OlapOneBitmap.INSTANCE : andTor.asBitmap();
 }

 OlapBitmap getAllBitmap() {
  // A new all-ones bitmap sized to the current row count on each call.
  return OlapBitmapFactory.createBitmapAllOnes(getNumberOfRows());
 }

 /**
  * True when no member of any tuple lies on a hierarchy the measure group indexes. The loop stops
  * between tuples once one is found, and uses the measure group's view rather than the bitmap
  * container's.
  */
 boolean isNotIndexing(S_FactTupleDef... tuples) {
  MutableBoolean isIndexing = new MutableBoolean(false);
  for (int ii = 0; ii < tuples.length && !isIndexing.booleanValue(); ii++) {
   S_FactTupleDef tuple = tuples[ii];
   tuple.forEach((memberType, iHierarchyIndex, hierarchyIndex, memberIndex, info) -> {
    if (this.measureGroup.isIndexingHierarchy(hierarchyIndex)) {
     isIndexing.setValue(true);
    }
   });
  }

  return !isIndexing.booleanValue();
 }

 @Nullable
 public OlapBitmap getForRead(int hierarchyIndex, int memberIndex) {
  return this.bitmapContainer.getForRead(hierarchyIndex, memberIndex);
 }

 // ==[ IOlapFactPartitionForDrillthrough ]==============================================================================================

 @Override
 @Nullable
 public String dt_getPartitionId() {
  return this.nameForDrillthrough;
 }

 @Override
 public boolean dt_isForManyToMany(OlapDimension dimension) {
  // Always true, so the guard in dt_getFactIndexingMembersForManyToMany never throws for this
  // page.
  return true;
 }

 @Override
 public List<OlapDimension> dt_getIndexingDimensions(List<OlapDimension> dimensions) {
  List<OlapDimension> iDimensions = new ArrayList<>();

  for (OlapDimension dimension : dimensions) {
   OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
   int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
   if (isIndexingHierarchy(hierarchyIdx)) {
    iDimensions.add(dimension);
   }
  }
  return iDimensions;
 }

 /**
  * Returns every level of the dimension's fact-indexing hierarchy, or an empty list when this page
  * does not index it.
  */
 private List<OlapLevel> dt_getIndexingLevels(OlapDimension dimension) {
  OlapHierarchy hierarchy = dimension.getFactIndexingHierarchy();
  int hierarchyIdx = hierarchy.getTupleDimensionalityIndex();
  if (!isIndexingHierarchy(hierarchyIdx)) {
   return new ArrayList<>();
  }

  return hierarchy.getLevels();
 }

 @Override
 public boolean isIndexingHierarchy(int hierarchyIdx) {
  return this.bitmapContainer.isIndexingHierarchy(hierarchyIdx);
 }

 @Override
 public OlapScalarEntityFactColumn dt_getFactColumn(OlapMeasureMember measure) {
  // May return null when the underlying measure's slot has no column.
  S_MeasureIndex index = extractUnderlyingMeasure(measure).getMeasureIndex();
  return this.facts[index.getFactsColumnIndex()];
 }

 /**
  * Puts the write-back column of the measure in place of its facts column; returns the replaced one.
  */
 public OlapScalarEntityFactColumn resetFactColumn(OlapMeasureMember measure, OlapScalarEntityFactColumn column) {
  // Does not touch factsTransformed; the returned column lets the caller put the previous one back
  // through the same method.
  int index = extractUnderlyingMeasure(measure).getMeasureIndex().getFactsColumnIndex();
  OlapScalarEntityFactColumn previous = this.facts[index];
  this.facts[index] = column;
  return previous;
 }

 /**
  * The rows of the sub-cube of the members: those of each member of a hierarchy indexing the facts
  * (measures, All and calculated members restrict nothing).
  */
 public OlapBitmap getBitmap4Writeback(List<OlapMember> members) {
  // Trace with 10 rows: start from all ten. A member with rows {1,3,5} narrows the result to
  // {1,3,5}. A member with no bitmap turns it into an empty bitmap, and every later AND keeps it
  // empty.
  OlapBitmap rows = OlapBitmapFactory.createBitmapAllOnes(getNumberOfRows());
  for (OlapMember member : members) {
   // Wrapping in S_MemberDef gives the fact hierarchy and member indexes the bitmap lookup needs.
   S_MemberDef memberDef = new S_MemberDef(member);
   if (!memberDef.isStandard() || !isIndexing(memberDef)) {
    continue;
   }
   OlapBitmap memberRows = getForRead(memberDef);
   rows = memberRows == null ? OlapBitmapFactory.createBitmap() : rows.and(memberRows);
  }
  return rows;
 }

 /**
  * Same resolution rule as the S_MeasureDef overload: follow single-reference user measures down
  * to the base measure, and throw on any other reference count.
  */
 private OlapMeasureMember extractUnderlyingMeasure(OlapMeasureMember measure) {
  OlapMeasureMember underlyingMeasure;
  if (measure instanceof OlapUserMeasureMember) {
   OlapUserMeasureMember userMeasure = (OlapUserMeasureMember) measure;
   List<OlapMeasureMember> refMeasures = userMeasure.getRefMeasures();
   if (refMeasures.size() != 1) {
    throw new RuntimeException("internal error: user defined measure [" + userMeasure.getNameX() + "] with formula not supported");
   }

   underlyingMeasure = extractUnderlyingMeasure(refMeasures.get(0));
  }
  else {
   underlyingMeasure = measure;
  }

  return underlyingMeasure;
 }

 @Override
 public List<OlapMember> dt_getFactIndexingMembers(OlapDimension dimension, TIntArrayList rowIds) {
  throw new RuntimeException("internal error: inconsistent DRILLTHROUGH processing");
 }

 @Override
 public List<List<OlapMember>> dt_getFactIndexingMembersForManyToMany(IOlapCancellingContext context, OlapDimension dimension, TIntArrayList rowIds) {
  if (!dt_isForManyToMany(dimension)) {
   throw new RuntimeException("internal error : inconsistent getFactIndexingMembersForManyToMany usage (regular facts)");
  }

  if (rowIds.isEmpty()) {
   return Collections.emptyList();
  }

  final List<OlapLevel> levels = dt_getIndexingLevels(dimension);
  DT_UniqueAndSortedList uniqueAndSortedRowIds = new DT_UniqueAndSortedList(rowIds);
  final List<OlapMember>[] uniqueAndSortedMembers;
  if (levels != null && !levels.isEmpty()) {
   uniqueAndSortedMembers = dt_getFactIndexingMembersForManyToMany(context, levels, uniqueAndSortedRowIds);
  }
  else {
   // With no indexing levels every entry stays null, so each row maps to null rather than to an
   // empty list.
   uniqueAndSortedMembers = new List[uniqueAndSortedRowIds.size()];
  }
  List<List<OlapMember>> indexingMembers = new ArrayList<>();

  for (int idx = 0; idx < rowIds.size(); idx++) {
   // Cancellation is checked every 1000 rows, starting at the first.
   if (idx % 1000 == 0) {
    context.assertNotCancelling("drillthrough");
   }

   int rowId = rowIds.get(idx);

   // Every requested id is in the deduplicated list, so the search always finds a valid position.
   int pos = uniqueAndSortedRowIds.binarySearch(rowId);
   List<OlapMember> member = uniqueAndSortedMembers[pos];
   indexingMembers.add(member);
  }

  return indexingMembers;
 }

 /**
  * For each member of each level, ANDs the member's bitmap with the requested rows and records the
  * member on every row it covers. The arrays are indexed by the row's position in the sorted
  * unique list.
  */
 private List<OlapMember>[] dt_getFactIndexingMembersForManyToMany(IOlapCancellingContext context, final List<OlapLevel> levels, DT_UniqueAndSortedList uniqueAndSortedRowIds) {
  final List<OlapMember>[] indexingMembers = new List[uniqueAndSortedRowIds.size()];
  OlapBitmap uniqueAndSortedRowIdsAsBitmap = uniqueAndSortedRowIds.asBitmap(OlapBitmapFactory.createBitmap());
  for (OlapLevel level : levels) {
   IOlapMemoryLevelMember dataHandler = level.getDataHandler();

   dataHandler.forEachMemberEx((idx, memberObject) -> {
    OlapMember member = memberObject;
    // Cancellation is checked every 100 members of a level.
    if (idx % 100 == 0) {
     context.assertNotCancelling("drillthrough");
    }

    OlapBitmap bitmap = dt_getForRead(member);
    if (bitmap != null && bitmap.isNoEmpty()) {
     OlapBitmapAggregation.and(uniqueAndSortedRowIdsAsBitmap, bitmap, new OlapBitmapCallback() {
      @Override
      public boolean onRange(int startRowId, int endRowId) {
       // Ranges are half-open: startRowId is included and endRowId is not.
       for (int rowId = startRowId; rowId < endRowId; rowId++) {
        int pos = uniqueAndSortedRowIds.binarySearch(rowId);
        List<OlapMember> members = indexingMembers[pos];
        if (members == null) {
         indexingMembers[pos] = members = new ArrayList<>();
        }

        // keep only the deepest members: skip if already covered by a descendant
        boolean isAncestor = false;
        for (int ii = 0; ii < members.size(); ii++) {
         OlapMember indexingMember = members.get(ii);
         if (member.isAncestor(indexingMember)) {
          isAncestor = true;
          break;
         }
        }

        // A deeper member replaces the first listed ancestor it finds; otherwise it is appended. A
        // row holding [Europe] that meets France becomes [France]; when Europe comes again it is
        // skipped as an ancestor of France.
        if (!isAncestor) {
         boolean added = false;
         for (int ii = 0; ii < members.size(); ii++) {
          OlapMember indexingMember = members.get(ii);
          if (indexingMember.isAncestor(member)) {
           members.set(ii, member);
           added = true;
           break;
          }
         }
         if (!added) {
          members.add(member);
         }
        }
       }
       return true;
      }
     });
    }
    return true;
   });

  }

  return indexingMembers;
 }

 @Nullable
 private OlapBitmap dt_getForRead(OlapMember member) {
  OlapMember fMember = member.getFactIndexingMember();
  int factHierIdx = fMember.getHierarchy().getTupleDimensionalityIndex();
  int factMemberIdx = fMember.getUniqueHierarchyMemberIndex();
  return this.bitmapContainer.getForRead(factHierIdx, factMemberIdx);
 }

 // Comparable

 @Override
 public int compareTo(@NotNull N_FactPage o) {
  return this.measureGroup.getMeasureGroupName().compareTo(o.measureGroup.getMeasureGroupName());
 }

 public Set<S_HierarchyDef> getBaseHierarchiesWithReverseIndex() {
  return measureGroupDef.getBaseHierarchiesWithReverseIndex();
 }

 /**
  * Deduplicates through a hash set, then writes the result straight into the Trove list's internal
  * array and size before sorting, so binarySearch works: [7,3,7] becomes [3,7].
  */
 private static class DT_UniqueAndSortedList extends TIntArrayList {
  private static final long serialVersionUID = -2997125268823077068L;

  public DT_UniqueAndSortedList(TIntArrayList other) {
   TIntHashSet uniques = new TIntHashSet(other.toNativeArray());
   this._data = uniques.toArray();
   this._pos = this._data.length;
   this.sort();
  }

  /**
   * Sets one bit per stored id in the bitmap passed in and returns that same bitmap.
   */
  public OlapBitmap asBitmap(OlapBitmap bitmap) {
   for (int idx = 0; idx < this.size(); idx++) {
    bitmap.setBit(this.get(idx));
   }

   return bitmap;
  }
 }
}
