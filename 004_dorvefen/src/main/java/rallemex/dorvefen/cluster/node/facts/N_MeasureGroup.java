/*
 * Abstract base for a measure group's fact storage on a cluster node. The static factory picks a
 * regular or partitioned subclass, and the build, backup, unload and adoption hooks are left to
 * those subclasses. Query evaluation is shared here: tuple evaluation builds an aggregator helper,
 * and the package-level non-empty and fast-crossjoin methods compute per-fact-page bitmaps. A bit
 * in these bitmaps marks a tuple, or a pair of tuples, that hits rows on that page. The indexing
 * hierarchies are null until a facts or many-to-many build completes, and isIndexingHierarchy
 * cannot be called before then.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.backup.N_RestoreContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinContext;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.context.N_SetEvaluatorContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.node.schema.N_FastCj_Cache;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
import rallemex.dorvefen.cluster.shared.schema.S_IncrLoadDimensionUpdateDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupDef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureRef;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_RequestSubCubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.cluster.shared.schema.S_TupleDimensionalityDef;
import rallemex.dorvefen.cluster.shared.schema.S_VisualTotalsDef;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsEntityAggregators;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAdvancer;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAggregation;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapOrTor;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply page storage and lookup; this class keeps the definitions and the bitmap loops
 * that work on one N_FactPage at a time.
 */
public abstract class N_MeasureGroup {

    /**
     * Schema, cube and measure group definitions are shared with subclasses and are the source of
     * every name used in log and error messages.
     */
    protected final S_SchemaDef schemaDef;
    protected final S_CubeDef cubeDef;
    protected final S_MeasureGroupDef measureGroupDef;
    private final S_BuildSchemaContextKind buildMode;

    /**
     * Assigned only by onProcessFactsCompleted and onProcessMany2ManyCompleted, and stays null
     * until one of them runs.
     */
    @Nullable
    private S_HierarchyDimensionality indexingHierarchies;

    protected N_MeasureGroup(S_BuildSchemaContextKind buildMode, S_SchemaDef schemaDef, S_CubeDef cubeDef, S_MeasureGroupDef measureGroupDef) {
        this.buildMode = buildMode;
        this.schemaDef = schemaDef;
        this.cubeDef = cubeDef;
        this.measureGroupDef = measureGroupDef;
    }

    /**
     * Partitioning counts only when fact partitioning is active for the whole schema; otherwise
     * the group is treated as NONE. For example, a group declared OLAP_LEVEL_DEFINED in a schema
     * with partitioning off still becomes an N_RegularMeasureGroup.
     */
    public static N_MeasureGroup create(S_BuildSchemaContextKind buildMode, S_SchemaDef schemaDef, S_CubeDef cubeDef, S_MeasureGroupDef measureGroupDef) {
        OlapPartitioningType partitionType;
        if (schemaDef.isFactPartitioningActive()) {
            partitionType = measureGroupDef.getPartitionType();
        } else {
            partitionType = OlapPartitioningType.NONE;
        }
        switch (partitionType) {
            case NONE:
                return new N_RegularMeasureGroup(buildMode, schemaDef, cubeDef, measureGroupDef);
            case DATA_TABLE_DEFINED:
            case OLAP_LEVEL_DEFINED:
                return new N_PartitionedMeasureGroup(buildMode, schemaDef, cubeDef, measureGroupDef);
            default:
                // Reached by any partition type not handled above, so a new enum value must be
                // added to this switch.
                throw new RuntimeException("internal error: [" + schemaDef.getName() + "] [" + measureGroupDef.getName() + "] unexpected partition type [" + partitionType + "]");
        }
    }

    public abstract void cleanupResources(OlapFileCleaner fileCleaner);

    public abstract void savePartitionsContent(N_BackupContext context, OlapEngineBackupConfiguration configuration, File dir) throws IOException;

    /**
     * The subclass resolves the page for the backup id, the page reads its own content from dir,
     * and the page's row count is returned so the caller can total the rows it restored.
     */
    public int restorePartitionContent(N_RestoreContext context, OlapEngineBackupConfiguration configuration, File dir, int backupID, String nameForStats) throws IOException {
        N_FactPage factPage = getFactPage(backupID, nameForStats);
        factPage.restore(context, configuration, dir);
        return factPage.getNumberOfRows();
    }

    protected abstract N_FactPage getFactPage(int backupID, String nameForStats);

    public abstract void clearOnIncrLoadFullReload(OlapFileCleaner fileCleaner);

    public abstract void unloadPartitions(OlapFileCleaner fileCleaner, List<S_FactPageRef> partitions);

    public abstract void unloadMeasureGroup(OlapFileCleaner fileCleaner);

    public abstract void adoptPartitions(OlapFileCleaner fileCleaner, N_MeasureGroup sourceGroup, @Nullable S_FactPageRef partition, S_FactPageRef loadedPartition);

    /**
     * Shared checks for adoptPartitions implementations. A null partition must come with a null
     * page, and a non-null partition must come with a page whose ref equals it. The loaded page
     * must exist and match loadedPartition. Any mismatch throws a RuntimeException naming the
     * schema and group.
     */
    protected void preValidateAdoptPartition(@Nullable S_FactPageRef partition, @Nullable N_FactPage factPage, S_FactPageRef loadedPartition, @Nullable N_FactPage loadedFactPage) {
        if (partition == null) {
            if (factPage != null) {
                throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent adopt partition [" + getName() + "] [" + factPage.getName() + "]");
            }
        } else {
            if (factPage == null) {
                throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent adopt partition [" + getName() + "] [" + partition + "]");
            }
            if (!factPage.getRef().equals(partition)) {
                throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent adopt partition [" + getName() + "] [" + factPage.getRef() + "] [" + partition + "]");
            }
        }
        if (loadedFactPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent adopt partition [" + getName() + "] [" + loadedPartition + "]");
        }
        if (!loadedFactPage.getRef().equals(loadedPartition)) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent adopt partition [" + getName() + "] [" + loadedFactPage.getRef() + "] [" + loadedPartition + "]");
        }
    }

    public abstract void getInformationForPerformanceTests(OlapSchemaInformationForTests info, S_FactPageRef partition);

    public abstract void dumpIndex(File dir, S_FactPageRef partition);

    public abstract void createPartitionStats(OlapStatsContext context, OlapFactsLevelsBitmapsStats levelsBitmapsStats, List<OlapFactsPartitionStats> partitionsStats, S_FactPageRef partition, Set<OlapDimension> dimensions);

    public abstract void createIncrLoadPartitionStats(List<OlapFactsPartitionStats> partitionsStats, S_FactPageRef partition);

    public abstract void onSchemaPartitionsLoaded();

    public abstract void onSchemaPartitionsLoadedOnError(OlapFileCleaner fileCleaner);

    /**
     * Reads the declared partition type directly and ignores whether schema-wide fact partitioning
     * is active, unlike create.
     */
    public boolean isLevelPartitioned() {
        OlapPartitioningType partitionType = measureGroupDef.getPartitionType();
        return partitionType == OlapPartitioningType.OLAP_LEVEL_DEFINED;
    }

    public IOlapFactListFactory getFactsColumnListFactory() {
        return schemaDef.getFactsColumnListFactory();
    }

    public S_FactBitmapContainerFactory getFactsBitmapContainerFactory() {
        return schemaDef.getFactsBitmapContainerFactory();
    }

    public String getName() {
        return measureGroupDef.getName();
    }

    public String getMeasureGroupName() {
        return measureGroupDef.getMeasureGroupName();
    }

    public String getCubeName() {
        return cubeDef.getName();
    }

    public String getSchemaName() {
        return schemaDef.getName();
    }

    /**
     * Answers from the hierarchies recorded at the last facts or many-to-many completion. Before
     * either has run it throws rather than returning false.
     */
    public boolean isIndexingHierarchy(int hierarchyIndex) {
        if (indexingHierarchies == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] facts [" + getName() + "] missing indexing-hierarchies");
        }
        boolean indexing = indexingHierarchies.hasHierarchy(hierarchyIndex);
        return indexing;
    }

    public S_MeasureDef resolveMeasure(S_MeasureRef measureRef) {
        return measureGroupDef.resolveMeasure(measureRef);
    }

    public abstract N_FactPage createFactPage(N_BuildFactContext context, S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partition, int pageIndex, String nameForStats);

    public abstract N_FactPage getFactPage(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef partition);

    public abstract N_FactPage getM2MFactPage();

    /**
     * The schema's dimension is resized first, so the subclass hook already sees the new dimension
     * size when it updates its pages.
     */
    public void onDimensionChanged(N_BuildSchemaContext context, S_IncrLoadDimensionUpdateDef incrLoadUpdate, S_HollowUpdate hollowUpdate) {
        schemaDef.resizeDimension(context, incrLoadUpdate);
        doOnDimensionChanged(context, hollowUpdate);
    }

    protected abstract void doOnDimensionChanged(N_BuildSchemaContext context, S_HollowUpdate hollowUpdate);

    public abstract void onProcessTablePartitionCompleted(N_CancellingContext context, S_FactPageRef partition);

    /**
     * The hierarchies are stored before the hook runs, so the subclass may call
     * isIndexingHierarchy inside it.
     */
    public final void onProcessFactsCompleted(N_BuildSchemaContext context, S_HierarchyDimensionality indexingHierarchies) {
        this.indexingHierarchies = indexingHierarchies;
        doOnProcessFactsCompleted(context);
    }

    protected abstract void doOnProcessFactsCompleted(N_BuildSchemaContext context);

    /**
     * Leaves indexingHierarchies untouched, so the values from the earlier full facts build remain
     * in use after an incremental load.
     */
    public final void onIncrLoadProcessFactsCompleted(N_BuildSchemaContext context) {
        doOnIncrLoadProcessFactsCompleted(context);
    }

    protected abstract void doOnIncrLoadProcessFactsCompleted(N_BuildSchemaContext context);

    /**
     * Replaces any hierarchies recorded by a facts build with the many-to-many set before the
     * subclass hook runs.
     */
    public final void onProcessMany2ManyCompleted(N_BuildSchemaContext context, S_HierarchyDimensionality indexingHierarchies) {
        this.indexingHierarchies = indexingHierarchies;
        doOnProcessMany2ManyCompleted(context);
    }

    protected abstract void doOnProcessMany2ManyCompleted(N_BuildSchemaContext context);

    /**
     * Distinct-count transformation runs only when incremental load is off for the schema, and the
     * decision is logged either way. The info string of schema, cube and group names is passed to
     * the transformer together with the build's file cleaner.
     */
    protected void performDistinctCountProcessing(N_BuildSchemaContext context, List<N_FactPage> factPages) {
        boolean performDistinctCount = !schemaDef.isIncrLoadActive();
        OlapLoggers.BUILDER.info("[facts] distinct count processing [" + performDistinctCount + "] for [" + getName() + "] for schema [" + getSchemaName() + "]");
        if (performDistinctCount) {
            String schema = schemaDef.getName();
            String cube = cubeDef.getName();
            String facts = measureGroupDef.getName();
            String info = schema + " : " + cube + " : " + facts;
            OlapFileCleaner fileCleaner = context.getFileCleaner();
            N_DistinctCountTransformer.apply(context, fileCleaner, info, factPages);
        }
    }

    public abstract OlapScalarEntityFactColumn[] factsColumnForTests__();

    public abstract boolean measureHasNullsInFactColumns(OlapMeasureMember measureMember);

    public abstract String sizeInRows();

    public abstract boolean hasNulls();

    public abstract boolean hasNulls(S_MeasureRef measureRef);

    /**
     * Multi-measure form: one measure-vector aggregator handles every requested measure in a
     * single pass. The single-measure overload below picks its aggregator from the aggregation
     * type instead.
     */
    public OlapScalarEntity evalTuple(N_MdxRequestContext context, N_DrillthroughContext dtContext, S_FactTupleDef tupleDef, S_MeasureRef[] measureRefs, OlapAggregationType aggregationType, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes) {
        N_MeasureVectorTupleAggregatorHelper helper = new N_MeasureVectorTupleAggregatorHelper(context, dtContext, this, tupleDef, measureRefs, aggregationType, overwrittenHierarchies, visualTotals, subCubes);
        OlapFactsEntityAggregators.OlapFactsEntityAggregator aggregator = OlapFactsEntityAggregators.measureVectorEntityAggregator();
        return aggregator.aggregate(helper);
    }

    public OlapScalarEntity evalTuple(N_MdxRequestContext context, N_DrillthroughContext dtContext, S_FactTupleDef tupleDef, S_MeasureRef measureRef, OlapAggregationType aggregationType, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes) {
        N_RegularTupleAggregatorHelper helper = new N_RegularTupleAggregatorHelper(context, dtContext, this, tupleDef, measureRef, aggregationType, overwrittenHierarchies, visualTotals, subCubes);
        OlapFactsEntityAggregators.OlapFactsEntityAggregator aggregator = OlapFactsEntityAggregators.regularEntityAggregator(aggregationType);
        return aggregator.aggregate(helper);
    }

    public abstract OlapScalarEntity aggregateTuple(N_MdxRequestContext context, N_DrillthroughContext dtContext, S_FactTupleDef tupleDef, S_MeasureRef[] measureRefs, S_MeasureDef[] measureDefs, OlapAggregationType[] aggregationTypes, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes);

    public abstract OlapScalarEntity aggregateTuple(N_MdxRequestContext context, N_DrillthroughContext dtContext, S_FactTupleDef tupleDef, S_MeasureRef measureRef, S_MeasureDef measureDef, OlapAggregationType aggregationType, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes);

    public abstract long cardinality(N_MdxRequestContext context, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes);

    public abstract boolean isNoEmpty(N_MdxRequestContext context, S_FactTupleDef tupleDef, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes);

    public abstract List<N_SetEvaluatorContext.FactPageBitmap> createSetSeedBitmap(N_MdxRequestContext context, S_FactTupleDef tupleDef, OlapBitSet seedSet, @Nullable S_TupleDimensionalityDef overwrittenHierarchies, @Nullable S_VisualTotalsDef visualTotals, @Nullable List<S_RequestSubCubeDef> subCubes);

    public abstract OlapScalarEntity aggregateSetTuple(N_DrillthroughContext dtContext, N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef, OlapAggregationType aggregationType);

    public abstract long cardinalitySetTuple(N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef);

    public abstract boolean isNoEmptySetTuple(N_SetEvaluatorContext setContext, S_FactTupleDef tupleDef);

    public abstract OlapBitmap noEmpty1(N_NonEmptyCacheContext context, S_FactTuplesDef tuples);

    public abstract OlapBitmap noEmpty2(N_NonEmptyCacheContext context, S_FactTuplesDef tuplesI, S_FactTuplesDef tuplesJ, @Nullable OlapBitmap formerBitmap);

    public abstract OlapBitmap fastcrossjoin_init(N_FastCrossjoinContext context, OlapTupleDimensionality cjTupleDimensionality, S_FactTuplesDef tuples, @Nullable OlapBitmapAdvancer tupleFilter, @Nullable OlapBitmap newReducingBitmap);

    public abstract OlapBitmap fastcrossjoin_reduce(N_FastCrossjoinContext context, S_NonEmptyBehavior nonEmptyBehavior, boolean isfcjReduce, int setIndex, OlapBitmap tuplesReducer, @Nullable N_FastCj_Cache filterMembers, @Nullable OlapBitmap newReducingBitmap);

    public abstract void fast_crossjoin_addToGlobalFilter(N_FastCrossjoinContext context, S_FactTuplesDef tuples, OlapBitmap bitmap);

    public abstract void fastcrossjoin_initTable(N_FastCrossjoinContext context);

    public abstract long getRowCount();

    /**
     * Walks the set ranges of bitmap and ORs the page bitmaps of each selected tuple into one
     * or-tor. The result is added to the context's global filter for this page only when at least
     * one tuple added something, so a page with no matches leaves the filter unchanged.
     */
    void fast_crossjoin_addToGlobalFilter(N_FastCrossjoinContext context, N_FactPage factPage, S_FactTuplesDef tuples, OlapBitmap bitmap) {
        IBitmapOrTor orTor = OlapBitmapAggregation.createOlapBitmapOrtor();
        bitmap.apply((startRowId, endRowId) -> {
            for (int i = startRowId; i < endRowId; i++) {
                factPage.addForCj(orTor, tuples.get(i));
            }
            return true;
        });
        if (!orTor.noAdds()) {
            context.addToGlobalFilter(factPage, orTor);
        }
    }

    /**
     * Computes which single tuples hit rows on this page, merged with the result for earlier
     * pages. Only the first tuple is checked for indexing hierarchies, so tuples must hold at
     * least one entry.
     */
    OlapBitmap noEmpty(N_CancellingContext context, N_FactPage factPage, OlapBitmap formerBitmap, S_FactTuplesDef tuples) {
        if (factPage.isNotIndexing(tuples.get(0))) {
            throw new RuntimeException("internal error: schema [" + schemaDef.getName() + "] facts [" + getName() + "] non-indexing hierarchy");
        }
        int tuplesSize = tuples.size();
        OlapBitmap bitmap = OlapBitmapFactory.createBitmap();
        IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor();
        // When cancellation is seen the loop stops and the partially filled bitmap is returned.
        for (int ii = 0; ii < tuplesSize && !context.isCancelling(); ii++) {
            S_FactTupleDef tuple = tuples.get(ii);
            // The and-tor is reused, so it is cleared before the next tuple's bitmaps are added.
            andTor.clear();
            factPage.addForCj(andTor, tuple);
            // Bit ii is kept if this page has rows for the tuple or an earlier page already set
            // it. The isNoEmpty guard skips getBit when the former bitmap has no bits.
            if (andTor.isNoEmpty() || (formerBitmap.isNoEmpty() && formerBitmap.getBit(ii))) {
                bitmap.setBit(ii);
            }
        }
        return bitmap;
    }

    /**
     * Pairwise form over the cross product of tuplesI and tuplesJ, flattened row-major: pair (i,
     * j) sits at i * |J| + j. With |J| = 3, i = 2 and j = 1 the pair is bit 7. Only the first
     * tuple of each list is checked for indexing hierarchies.
     */
    OlapBitmap noEmpty(N_CancellingContext context, N_FactPage factPage, OlapBitmap formerBitmap, S_FactTuplesDef tuplesI, S_FactTuplesDef tuplesJ) {
        if (factPage.isNotIndexing(tuplesI.get(0), tuplesJ.get(0))) {
            throw new RuntimeException("internal error: schema [" + schemaDef.getName() + "] facts [" + getName() + "] non-indexing hierarchy");
        }
        int tuplesISize = tuplesI.size();
        int tupleJSize = tuplesJ.size();
        OlapBitmap tupleSetReducer = OlapBitmapFactory.createBitmap();
        IBitmapAndTor iAndTor = OlapBitmapAggregation.createOlapBitmapAndtor();
        for (int i = 0, start = 0; i < tuplesISize && !context.isCancelling(); i++, start += tupleJSize) {
            S_FactTupleDef sTupleI = tuplesI.get(i);
            iAndTor.clear();
            factPage.addForCj(iAndTor, sTupleI);
            // The i tuple's bitmaps are ANDed once, and each j gets a copy of that and-tor. This
            // avoids rebuilding the i part and keeps one j from changing the next.
            if (iAndTor.isNoEmpty()) {
                for (int j = 0; j < tupleJSize && !context.isCancelling(); j++) {
                    int pos = start + j;
                    // Pairs already found on an earlier page are copied without evaluating this
                    // page.
                    if (formerBitmap.getBit(pos)) {
                        tupleSetReducer.setBit(pos);
                    } else {
                        S_FactTupleDef sTupleJ = tuplesJ.get(j);
                        IBitmapAndTor ijAndTor = iAndTor.copy();
                        factPage.addForCj(ijAndTor, sTupleJ);
                        if (!ijAndTor.isEmpty()) {
                            tupleSetReducer.setBit(pos);
                        }
                    }
                }
            } else if (formerBitmap.isNoEmpty()) {
                for (int j = 0; j < tupleJSize; j++) {
                    int pos = start + j;
                    if (formerBitmap.getBit(pos)) {
                        tupleSetReducer.setBit(pos);
                    }
                }
            }
        }
        return tupleSetReducer;
    }

    /**
     * Reduces one initial set of the fast crossjoin against a single page, testing only the
     * indices set in tuplesReducer. A set of measure members is returned unchanged. The and-tor
     * combines the page's global bitmap with the non-empty-behavior measure columns, and gets the
     * filter members only in reduce mode.
     */
    OlapBitmap fastcrossjoin_reduce(N_FastCrossjoinContext context, S_NonEmptyBehavior nonEmptyBehavior, boolean isfcjReduce, N_FactPage factPage, int setIndex, OlapBitmap tuplesReducer, N_FastCj_Cache filterMembers, OlapBitmap newReducingBitmap) {
        S_FactTuplesDef tuples = context.getInitialSet(setIndex);
        if (tuples.isMemberMeasureList()) {
            return tuplesReducer;
        }
        List<OlapScalarEntityFactColumn> measureCols = context.getNonEmptyBehaviorColumns(nonEmptyBehavior, factPage);
        OlapBitmap globalBitmap = context.getGlobalBitmap(factPage);
        int tupleListCardinality = tuples.get(0).getClusterTupleDimensionality().cardinality();
        N_FastCrossjoinAndTor fastAndtor = new N_FastCrossjoinAndTor(factPage, measureCols, globalBitmap, (isfcjReduce ? filterMembers : null), tupleListCardinality);
        OlapBitmap tupleSetReducer;
        // In reduce mode the context may answer from its sub-table reducer, which uses the same
        // and-tor as its membership test; a non-null answer is returned at once.
        if (isfcjReduce) {
            OlapBitmap reducer = context.getCjSubTableListReducer(setIndex, tuplesReducer, fastAndtor, member -> {
                fastAndtor.addAndClear(factPage, member);
                return fastAndtor.isNoEmpty();
            });
            if (reducer != null) {
                return reducer;
            }
            // If the and-tor reports empty after that call, newReducingBitmap is returned as is
            // and no tuples are tested on this page.
            if (fastAndtor.isEmpty()) {
                return newReducingBitmap;
            }
            // Reduce mode writes into a fresh bitmap and copies in the earlier bits below. The
            // other mode writes its hits straight into newReducingBitmap.
            tupleSetReducer = OlapBitmapFactory.createBitmap();
        } else {
            tupleSetReducer = newReducingBitmap;
        }
        tuplesReducer.apply((startRowId, endRowId) -> {
            for (int i = startRowId; i < endRowId; i++) {
                // Tuples already kept by an earlier page are copied without being evaluated again
                // on this page.
                if (isfcjReduce && newReducingBitmap.getBit(i)) {
                    tupleSetReducer.setBit(i);
                    continue;
                }
                // addAndClear resets the and-tor for each tuple, so one instance serves the whole
                // loop.
                fastAndtor.addAndClear(factPage, tuples.get(i));
                if (fastAndtor.isNoEmpty()) {
                    tupleSetReducer.setBit(i);
                }
            }
            return true;
        });
        return tupleSetReducer;
    }

    /**
     * Seeds the fast crossjoin for one page. The context must be initialised for the page before
     * its global bitmap is read. If that bitmap is zero, no tuple is tested and the incoming
     * newReducingBitmap is returned.
     */
    @NotNull
    OlapBitmap fastcrossjoin_init(N_FastCrossjoinContext context, N_FactPage factPage, OlapTupleDimensionality cjTupleDimensionality, S_FactTuplesDef tuples, @Nullable OlapBitmapAdvancer tupleFilter, OlapBitmap newReducingBitmap) {
        context.init(factPage, cjTupleDimensionality);
        OlapBitmap globalBitmap = context.getGlobalBitmap(factPage);
        if (globalBitmap.isZero()) {
            return newReducingBitmap;
        }
        OlapBitmap tupleSetReducer = OlapBitmapFactory.createBitmap();
        IBitmapAndTor andTor = OlapBitmapAggregation.createOlapBitmapAndtor();
        // The filter is reset before indices are read from it, so it is read from its start for
        // this page.
        if (tupleFilter != null) {
            tupleFilter.reset();
        }
        // A tuple passes when the filter is absent or selects its index. Tuples already set in
        // newReducingBitmap are copied without evaluation. Any other tuple is ANDed with the
        // global bitmap and the tuple's page bitmaps.
        for (int i = 0; i < tuples.size(); i++) {
            if (tupleFilter == null || tupleFilter.get(i)) {
                if (newReducingBitmap.getBit(i)) {
                    tupleSetReducer.setBit(i);
                } else {
                    andTor.addForAnd(globalBitmap);
                    S_FactTupleDef tuple = tuples.get(i);
                    factPage.addForCj(andTor, tuple);
                    // A tuple is kept when the AND is non-empty or the and-tor reports noAdds. The
                    // and-tor is cleared afterwards so the next tuple starts from nothing.
                    if (andTor.isNoEmpty() || andTor.noAdds()) {
                        tupleSetReducer.setBit(i);
                    }
                    andTor.clear();
                }
            }
        }
        return tupleSetReducer;
    }
}
