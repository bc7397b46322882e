/*
 * Implements a measure group whose facts live in a single fact page held in an atomic reference,
 * where null means no page has been created, adopted or restored yet. Build code creates the page
 * through createFactPage, later lookups fetch it back by reference or by backup ID, and
 * adoptPartitions moves a page over from another regular group, cleaning up the one it replaces.
 * Query methods (aggregation, cardinality, emptiness, set and crossjoin helpers) read the
 * reference once into a local and delegate to the page or to superclass helpers. Most of them
 * return an empty entity, zero, false or an empty read-only bitmap when no page exists, while the
 * lookup and diagnostic methods throw instead.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.common.collection.CdSingleItemList;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.backup.N_BackupContext;
import rallemex.dorvefen.cluster.node.context.N_CancellingContext;
import rallemex.dorvefen.cluster.node.context.N_DrillthroughContext;
import rallemex.dorvefen.cluster.node.context.N_FastCrossjoinContext;
import rallemex.dorvefen.cluster.node.context.N_MdxRequestContext;
import rallemex.dorvefen.cluster.node.context.N_OlapContextLoggers;
import rallemex.dorvefen.cluster.node.context.N_SetEvaluatorContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildFactContext;
import rallemex.dorvefen.cluster.node.schema.N_BuildSchemaContext;
import rallemex.dorvefen.cluster.node.schema.N_FastCj_Cache;
import rallemex.dorvefen.cluster.shared.facts.S_FactPageRef;
import rallemex.dorvefen.cluster.shared.schema.S_BuildSchemaContextKind;
import rallemex.dorvefen.cluster.shared.schema.S_CubeDef;
import rallemex.dorvefen.cluster.shared.schema.S_CubeRef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTupleDef;
import rallemex.dorvefen.cluster.shared.schema.S_FactTuplesDef;
import rallemex.dorvefen.cluster.shared.schema.S_HollowUpdate;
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
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.facts.aggregation.OlapFactsAggregationProcessor;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitSet;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapAdvancer;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapVisitor;
import rallemex.dorvefen.olap.index.bitmap.tor.IBitmapAndTor;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Holds at most one fact page at a time, so partition-level unloading is rejected and set
 * evaluation works with a single seed entry.
 */
public class N_RegularMeasureGroup extends N_MeasureGroup {

    /**
     * The only fact page of this group: null until created, adopted or restored, and set back to
     * null on unload, full reload and error cleanup. Methods copy it into a local once, so a
     * concurrent swap cannot change which page a call works on partway through.
     */
    private final AtomicReference<N_FactPage> factPage = new AtomicReference<>();

    protected N_RegularMeasureGroup(
            S_BuildSchemaContextKind buildMode,
            S_SchemaDef schemaDef,
            S_CubeDef cubeDef,
            S_MeasureGroupDef measureGroupDef) {
        super(
                buildMode,
                schemaDef,
                cubeDef,
                measureGroupDef
        );
    }


    /**
     * Releases the page's resources but keeps the reference. Callers that also need the group
     * emptied clear it afterwards, as onSchemaPartitionsLoadedOnError does.
     */
    @Override
    public void cleanupResources(OlapFileCleaner fileCleaner) {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.cleanupResources(fileCleaner);
        }
    }

    /**
     * With no page, nothing is written to dir.
     */
    @Override
    public void savePartitionsContent(
            N_BackupContext context,
            OlapEngineBackupConfiguration configuration,
            File dir) throws IOException {
        N_FactPage partition = factPage.get();
        if (partition != null) {
            partition.save(context, configuration, dir);
        }
    }

    /**
     * Restore-time lookup: the page must already exist with the requested backup ID and the same
     * stats name, otherwise it throws. For example, a page with backup ID 3 asked for with ID 4
     * fails the first check, and one with ID 3 but a different name fails the second, whose
     * message shows the expected name.
     */
    @Override
    protected N_FactPage getFactPage(int backupID, String nameForStats) {
        N_FactPage factPage = this.factPage.get();
        if ((factPage == null) || (factPage.getBackupID() != backupID)) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page when restoring partitions [" + getName() + "] [" + backupID + "] [" + nameForStats + "]");
        }
        if (!factPage.getNameForStats().equals(nameForStats)) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent fact page when restoring partitions [" + getName() + "] [" + backupID + "] [" + nameForStats + "] : expected [" + factPage.getNameForStats() + "]");
        }
        return factPage;
    }

    /**
     * Used on an incremental load that reloads everything: the current page's files go to the
     * cleaner and the reference is cleared, so the next createFactPage finds it empty and does not
     * throw.
     */
    @Override
    public void clearOnIncrLoadFullReload(
            OlapFileCleaner fileCleaner) {
        OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" + getMeasureGroupName() + "] clear-on-incr-load-full-reload  (node:regular)");
        N_FactPage page = factPage.get();
        if (page != null) {
            page.cleanupResources(fileCleaner);
        }
        factPage.set(null);
    }


    /**
     * Always throws, because this group only unloads as a whole through unloadMeasureGroup.
     */
    @Override
    public void unloadPartitions(OlapFileCleaner fileCleaner,
                                 List<S_FactPageRef> partitionRefs) {
        throw new RuntimeException("internal error: [" + getName() + "] (unload-partitions) inconsistent usage of regular measure group [" + getName() + "]");
    }

    /**
     * Logs "unloading IGNORED" instead of failing when there is nothing to unload, so a second
     * call after a successful unload only logs.
     */
    @Override
    public void unloadMeasureGroup(OlapFileCleaner fileCleaner) {
        N_FactPage factPage_ = factPage.get();
        if (factPage_ != null) {
            OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" + getMeasureGroupName() + "] unloading");
            factPage_.cleanupResources(fileCleaner);
            this.factPage.set(null);
        } else {
            OlapLoggers.SCHEMA.info("[schema] schema [" + cubeDef.getSchemaName() + "] cube [" + cubeDef.getName() + "] facts [" + getMeasureGroupName() + "] unloading IGNORED");
        }
    }


    @Override
    public void adoptPartitions(
            OlapFileCleaner fileCleaner,
            N_MeasureGroup loadedMeasureGroup,
            @Nullable S_FactPageRef partition,
            S_FactPageRef loadedPartition) {
        // Adoption only works between two groups of this class, because the page is taken straight
        // from the other group's field.
        if (!(loadedMeasureGroup instanceof N_RegularMeasureGroup)) {
            throw new RuntimeException("internal error: [" + getName() + "] (adopt-partitions) inconsistent usage ("
                    + getClass().getSimpleName() + "/" + loadedMeasureGroup.getClass().getSimpleName()
                    + ")");
        }
        doAdoptPartitions(fileCleaner, (N_RegularMeasureGroup) loadedMeasureGroup, partition, loadedPartition);
    }

    /**
     * Moves the loaded group's page into this group. Validation runs before any state changes, so
     * if it throws, both groups still hold their pages.
     */
    private void doAdoptPartitions(
            OlapFileCleaner fileCleaner,
            N_RegularMeasureGroup loadedMeasureGroup,
            @Nullable S_FactPageRef partition,
            S_FactPageRef loadedPartition) {
        N_FactPage loadedFactPage = loadedMeasureGroup.factPage.get();
        preValidateAdoptPartition(
                partition,
                factPage.get(),
                loadedPartition,
                loadedFactPage
        );

        // The replaced page, if any, is cleaned up before the swap; the adopted page is not
        // cleaned here.
        N_FactPage factPage_ = factPage.get();
        if (factPage_ != null) {
            factPage_.cleanupResources(fileCleaner);
        }
        factPage.set(loadedFactPage);
        // Clearing the donor's reference leaves this group as the page's only holder. A later
        // cleanupResources or unload on the donor then cannot release files that are now in use
        // here.
        loadedMeasureGroup.factPage.set(null);
    }


    /**
     * Test and diagnostic paths treat a missing page as an internal error. partitionRef only
     * appears in the message, since this group holds just one page.
     */
    @Override
    public void getInformationForPerformanceTests(
            OlapSchemaInformationForTests info,
            S_FactPageRef partitionRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
        factPage.getInformationForPerformanceTests(info);
    }

    /**
     * The index of the single page is dumped to out; partitionRef is used only in the error
     * message.
     */
    @Override
    public void dumpIndex(File out, S_FactPageRef partitionRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
        factPage.dumpIndex(out);
    }

    /**
     * Stats are gathered from the one page into the given collectors; partitionRef is only
     * reported if the page is missing.
     */
    @Override
    public void createPartitionStats(
            OlapStatsContext context,
            OlapFactsLevelsBitmapsStats statsPerLevel,
            List<OlapFactsPartitionStats> partitionsStats,
            S_FactPageRef partitionRef,
            Set<OlapDimension> dimensions__) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
        factPage.createStats(context, statsPerLevel, partitionsStats, dimensions__);
    }


    /**
     * Incremental-load stats come from the single page and are appended to partitionsStats; a
     * missing page is an internal error.
     */
    @Override
    public void createIncrLoadPartitionStats(
            List<OlapFactsPartitionStats> partitionsStats,
            S_FactPageRef partitionRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing fact page [" + getName() + "] [" + partitionRef + "]");
        }
        factPage.createIncrLoadStats(partitionsStats);
    }


    /**
     * Check run once a schema's partitions are loaded. Any page still held here is logged at error
     * level with its schema, cube, group and page names, then reported as an internal error, so
     * this group is expected to hold no page by then.
     */
    @Override
    public void onSchemaPartitionsLoaded() {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            OlapLoggers.BUILDER.error("[partition] remaining loaded partition [" + schemaDef.getName() + "] [" + cubeDef.getName() + "] [" + measureGroupDef.getName() + "] [" + factPage.getName() + "]");
            throw new RuntimeException("internal error: (R) remaining loaded partitions for schema [" + schemaDef.getName() + "] (check log files for more details)");
        }
    }

    /**
     * Error path: frees the page's files through cleanupResources, then drops the reference, which
     * cleanupResources alone does not do.
     */
    @Override
    public void onSchemaPartitionsLoadedOnError(OlapFileCleaner fileCleaner) {
        cleanupResources(fileCleaner);
        factPage.set(null);
    }

    /**
     * Creates the group's single page. A page already present is an internal error rather than
     * being replaced, so callers must clear or unload first.
     */
    @Override
    public N_FactPage createFactPage(
            N_BuildFactContext context,
            S_CubeRef cubeRef,
            S_MeasureGroupRef measureGroupRef,
            S_FactPageRef factPageRef,
            int backupID,
            String nameForStats) {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (1) facts page [" + getName() + " / " + factPage.getRef() + "]");
        }

        // Definitions are resolved from the refs against schemaDef. These locals shadow the
        // cubeDef and measureGroupDef fields for the rest of the method, so the page is built from
        // the resolved ones.
        S_CubeDef cubeDef = schemaDef.resolveCube(cubeRef);
        S_MeasureGroupDef measureGroupDef = cubeDef.getMeasureGroup(measureGroupRef);
        factPage = new N_FactPage(
                context,
                this,
                factPageRef,
                getFactsColumnListFactory(),
                getFactsBitmapContainerFactory(),
                backupID,
                nameForStats,
                null,
                schemaDef,
                cubeDef,
                measureGroupDef
        );
        // Stored before returning, so later getFactPage lookups with the same ref succeed.
        this.factPage.set(factPage);
        return factPage;
    }

    /**
     * Build-time lookup. factPageRef must be the very object the page was created with: the check
     * compares references, so an equal but distinct ref object fails with "inconsistent (3)".
     */
    @Override
    public N_FactPage getFactPage(S_CubeRef cubeRef, S_MeasureGroupRef measureGroupRef, S_FactPageRef factPageRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (2) facts page [" + getName() + "]");
        }
        if (factPageRef != factPage.getRef()) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] inconsistent (3) facts page [" + getName() + "] [" + factPageRef + "] [" + factPage.getRef() + "]");
        }
        return factPage;
    }


    /**
     * Many-to-many evaluation needs the page, so absence throws instead of returning an empty
     * result.
     */
    @Override
    public N_FactPage getM2MFactPage() {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            throw new RuntimeException("internal error: [" + schemaDef.getName() + "] missing facts page [" + getName() + "]");
        }
        return factPage;
    }


    /**
     * Dimension changes only reach the page if one exists; with none there is nothing to update.
     */
    @Override
    protected void doOnDimensionChanged(N_BuildSchemaContext context, S_HollowUpdate hollowUpdate) {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            factPage.onDimensionChanged(context, this, schemaDef, hollowUpdate);
        }
    }

    /**
     * Does nothing for this group.
     */
    @Override
    public void onProcessTablePartitionCompleted(N_CancellingContext context, S_FactPageRef factPageRef) {
    }

    /**
     * Logs completion even when there is no page, then returns early in that case.
     */
    @Override
    protected void doOnProcessFactsCompleted(N_BuildSchemaContext context) {
        boolean restoring = context.isRestoring();
        OlapLoggers.BUILDER.info("[facts] process completed [" + getName() + "] for schema [" + getSchemaName() + "] [restoring:" + restoring + "]");

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return;
        }

        // Restores skip distinct-count processing. The single page is wrapped in a one-item list
        // because the shared helper takes a list of pages.
        if (!restoring) {
            performDistinctCountProcessing(context, new CdSingleItemList<>(factPage));
        }
        // Runs in both modes, after the distinct-count step when that step runs.
        factPage.onProcessFactsCompleted(context, restoring);
    }

    /**
     * Incremental-load variant: it logs through the context's builder logger and hands that logger
     * on to the page. It never runs distinct-count processing.
     */
    @Override
    protected void doOnIncrLoadProcessFactsCompleted(N_BuildSchemaContext context) {
        boolean restoring = context.isRestoring();
        N_OlapContextLoggers loggers = context.loggers();
        Logger builder = loggers.builder();
        // The enabled check avoids building the message string when info logging is off.
        if (builder.isInfoEnabled()) {
            builder.info("[facts] incr. load process completed [" + getName() + "] for schema [" + getSchemaName() + "] [restoring:" + restoring + "]");
        }

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return;
        }
        factPage.onIncrLoadProcessFactsCompleted(context, builder, restoring);
    }

    /**
     * Many-to-many completion reuses the page's regular completion step but, unlike
     * doOnProcessFactsCompleted, never runs distinct-count processing.
     */
    @Override
    protected void doOnProcessMany2ManyCompleted(N_BuildSchemaContext context) {
        boolean restoring = context.isRestoring();
        OlapLoggers.BUILDER.info("[facts] (m-2-m) process completed [" + getName() + "] for schema [" + getSchemaName() + "] [restoring:" + restoring + "]");

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return;
        }
        factPage.onProcessFactsCompleted(context, restoring);
    }

    @Override
    public OlapScalarEntityFactColumn[] factsColumnForTests__() {
        N_FactPage factPage = this.factPage.get();
        return factPage.factsColumnForTests__();
    }

    /**
     * No page means no fact rows, which is reported as no nulls.
     */
    @Override
    public boolean measureHasNullsInFactColumns(
            OlapMeasureMember measure) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }
        return factPage.measureHasNullsInFactColumns(measure);
    }

    /**
     * Returns the row count formatted by CdStringUtils.formatNice, or the plain string "0" when no
     * page exists.
     */
    @Override
    public String sizeInRows() {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return "0";
        }
        return CdStringUtils.formatNice(factPage.sizeInRows());
    }

    /**
     * False without a page; otherwise the page decides.
     */
    @Override
    public boolean hasNulls() {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }
        boolean res = factPage.hasNulls();
        return res;
    }

    /**
     * Same as hasNulls() but limited to one measure; false when no page exists.
     */
    @Override
    public boolean hasNulls(S_MeasureRef measureRef) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }
        boolean res = factPage.hasNulls(measureRef);
        return res;
    }

    /**
     * Aggregates several measures at once over the fact rows selected by the tuple. Columns are
     * looked up from measureDefs and combined with aggregationTypes into one aggregator, and the
     * drillthrough context builds the processor around it. The bitmap visitor selects rows from
     * the tuple, the optional hierarchy overrides, visual totals and subcubes. With no page, the
     * empty entity is returned.
     */
    @Override
    public OlapScalarEntity aggregateTuple(
            N_MdxRequestContext context,
            N_DrillthroughContext dtContext,
            S_FactTupleDef tuple,
            S_MeasureRef[] measureRefs,
            S_MeasureDef[] measureDefs,
            OlapAggregationType[] aggregationTypes,
            @Nullable S_TupleDimensionalityDef overwrittenHierarchies,
            @Nullable S_VisualTotalsDef visualTotals,
            @Nullable List<S_RequestSubCubeDef> subCubes) {

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        OlapScalarEntityFactColumn[] columns = factPage.getColumns(measureDefs);
        OlapScalarEntityFactColumn.Aggregator aggregator = OlapScalarEntityFactColumn.createColumnAggregator(columns, aggregationTypes);
        OlapFactsAggregationProcessor processor = dtContext.createAggrProcessor(factPage, aggregator, columns);

        OlapBitmapVisitor bitmap = factPage.createBitmapVisitor(
                context,
                tuple,
                overwrittenHierarchies,
                visualTotals,
                subCubes);

        // The processor is given the page before apply starts feeding it rows, and its result is
        // read only after apply returns.
        processor.processingPartitionedFactPage(factPage);
        bitmap.apply(processor);

        return processor.asScalarEntity();
    }

    /**
     * Single-measure form of the method above. Here the processor factory also receives the
     * aggregation type.
     */
    @Override
    public OlapScalarEntity aggregateTuple(
            N_MdxRequestContext context,
            N_DrillthroughContext dtContext,
            S_FactTupleDef tuple,
            S_MeasureRef measureRef,
            S_MeasureDef measureDef,
            OlapAggregationType aggregationType,
            @Nullable S_TupleDimensionalityDef overwriteHierarchies,
            @Nullable S_VisualTotalsDef visualTotals,
            @Nullable List<S_RequestSubCubeDef> subCubes) {

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        OlapScalarEntityFactColumn column = factPage.getColumn(measureDef);
        OlapScalarEntityFactColumn.Aggregator aggregator = OlapScalarEntityFactColumn.createColumnAggregator(column, aggregationType);
        OlapFactsAggregationProcessor processor = dtContext.createAggrProcessor(aggregationType, factPage, aggregator, column);

        OlapBitmapVisitor bitmap = factPage.createBitmapVisitor(
                context,
                tuple,
                overwriteHierarchies,
                visualTotals,
                subCubes);

        processor.processingPartitionedFactPage(factPage);
        bitmap.apply(processor);

        return processor.asScalarEntity();
    }


    /**
     * Counts the fact rows matching the tuple by combining the bitmaps the page builds for it and
     * its optional overrides, visual totals and subcubes; 0 when there is no page.
     */
    @Override
    public long cardinality(
            N_MdxRequestContext context,
            S_FactTupleDef tuple,
            @Nullable S_TupleDimensionalityDef overwriteHierarchies,
            @Nullable S_VisualTotalsDef visualTotals,
            @Nullable List<S_RequestSubCubeDef> subCubes) {

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return 0L;
        }

        IBitmapAndTor bitmap = factPage.createGlobalBitmapFor(
                context,
                tuple,
                overwriteHierarchies,
                visualTotals,
                subCubes);

        // When the bitmap reports noAdds, every row of the page counts as matching and the row
        // count is returned. For example, a page of 1,000 rows gives 1000 without consulting any
        // bitmap.
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();
            return rowId;
        }

        long res = bitmap.cardinality();
        return res;
    }

    /**
     * Same row selection as cardinality, but only asks whether any row matches.
     */
    @Override
    public boolean isNoEmpty(
            N_MdxRequestContext context,
            S_FactTupleDef tuple,
            @Nullable S_TupleDimensionalityDef overwriteHierarchies,
            @Nullable S_VisualTotalsDef visualTotals,
            @Nullable List<S_RequestSubCubeDef> subCubes) {

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }

        IBitmapAndTor bitmap = factPage.createGlobalBitmapFor(
                context,
                tuple,
                overwriteHierarchies,
                visualTotals,
                subCubes);

        // In the noAdds case the answer depends only on the row count: 0 rows gives false, 5 rows
        // gives true.
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();
            boolean res = rowId != 0;
            return res;
        }

        boolean res = bitmap.isNoEmpty();
        return res;
    }


    /**
     * Seeds set evaluation with one entry that pairs tupleD, the page's seed bitmap and the page
     * itself. With no page the list is empty, so callers see zero entries.
     */
    @Override
    public List<N_SetEvaluatorContext.FactPageBitmap> createSetSeedBitmap(
            N_MdxRequestContext requestContext,
            S_FactTupleDef tuple,
            OlapBitSet tupleD,
            @Nullable S_TupleDimensionalityDef overwriteHierarchies,
            @Nullable S_VisualTotalsDef visualTotals,
            @Nullable List<S_RequestSubCubeDef> subCubes) {

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return Collections.emptyList();
        }
        OlapBitmap bitmap = factPage.createSetSeedBitmap(requestContext, tuple, overwriteHierarchies, visualTotals, subCubes);
        // Exactly one entry is returned, which is why the set methods below read entry 0.
        return CdSingleItemList.asList(new N_SetEvaluatorContext.FactPageBitmap(tupleD, bitmap, factPage));
    }


    /**
     * Aggregates the measure named by the set context over the rows that the seed entry selects
     * for this tuple.
     */
    @Override
    public OlapScalarEntity aggregateSetTuple(
            N_DrillthroughContext dtContext,
            N_SetEvaluatorContext context,
            S_FactTupleDef tuple,
            OlapAggregationType aggregationType) {

        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapEmptyEntity.INSTANCE;
        }

        S_MeasureDef measureDef = context.getMeasureDef();
        OlapScalarEntityFactColumn column = factPage.getColumn(measureDef);
        OlapScalarEntityFactColumn.Aggregator aggregator = OlapScalarEntityFactColumn.createColumnAggregator(column, aggregationType);
        OlapFactsAggregationProcessor processor = dtContext.createAggrProcessor(aggregationType, factPage, aggregator, column);
        // Index 0 is the single entry that createSetSeedBitmap returned for this group.
        N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap(0);

        OlapBitmapVisitor bitmap = factPageBitmap.createSetBitmapVisitor(context, tuple);

        // The page is taken from the seed entry rather than from the local, so the processor sees
        // the page the seed bitmap was built on.
        processor.processingPartitionedFactPage(factPageBitmap.factPage);
        bitmap.apply(processor);

        return processor.asScalarEntity();
    }


    /**
     * Set-evaluation form of cardinality. The bitmap comes from the seed entry, while the noAdds
     * fallback uses the row count of the page currently held.
     */
    @Override
    public long cardinalitySetTuple(
            N_SetEvaluatorContext context,
            S_FactTupleDef tuple) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return 0L;
        }

        N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap(0);
        IBitmapAndTor bitmap = factPageBitmap.createSetBitmap(context, tuple);
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();
            return rowId;
        }

        long res = bitmap.cardinality();
        return res;
    }

    /**
     * Set-evaluation form of isNoEmpty: in the noAdds case it is true exactly when the held page
     * has at least one row.
     */
    @Override
    public boolean isNoEmptySetTuple(
            N_SetEvaluatorContext context,
            S_FactTupleDef tuple) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return false;
        }

        N_SetEvaluatorContext.FactPageBitmap factPageBitmap = context.getFactPageBitmap(0);
        IBitmapAndTor bitmap = factPageBitmap.createSetBitmap(context, tuple);
        if (bitmap.noAdds()) {
            int rowId = factPage.getNumberOfRows();
            boolean res = rowId != 0;
            return res;
        }

        boolean res = bitmap.isNoEmpty();
        return res;
    }


    /**
     * Non-empty filtering over one tuple set is delegated to the superclass helper together with
     * an empty read-only bitmap; with no page, that empty bitmap is returned directly.
     */
    @Override
    public OlapBitmap noEmpty1(
            N_NonEmptyCacheContext context,
            S_FactTuplesDef tuples) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapBitmapFactory.createBitmapEmptyReadOnly();
        }

        return noEmpty(context, factPage, OlapBitmapFactory.createBitmapEmptyReadOnly(), tuples);
    }

    @Override
    public OlapBitmap noEmpty2(
            N_NonEmptyCacheContext context,
            S_FactTuplesDef tuplesI,
            S_FactTuplesDef tuplesJ,
            @Nullable OlapBitmap autoExistBitmap) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapBitmapFactory.createBitmapEmptyReadOnly();
        }

        // A supplied auto-exist bitmap replaces the empty read-only one that is otherwise passed
        // to the helper.
        OlapBitmap noEmptyBitmap = autoExistBitmap == null ? OlapBitmapFactory.createBitmapEmptyReadOnly() : autoExistBitmap;
        return noEmpty(context, factPage, noEmptyBitmap, tuplesI, tuplesJ);
    }


    /**
     * Returns an empty read-only bitmap when there is no page; otherwise it delegates to the
     * superclass helper with the held page.
     */
    @Override
    public OlapBitmap fastcrossjoin_init(
            N_FastCrossjoinContext context,
            OlapTupleDimensionality cjTupleDimensionality,
            S_FactTuplesDef tuples,
            @Nullable OlapBitmapAdvancer tupleFilter,
            OlapBitmap newReducingBitmap) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapBitmapFactory.createBitmapEmptyReadOnly();
        }
        return fastcrossjoin_init(context, factPage, cjTupleDimensionality, tuples, tupleFilter, newReducingBitmap);
    }


    /**
     * Same pattern as fastcrossjoin_init: an empty read-only bitmap without a page, otherwise the
     * superclass reduction runs on the held page.
     */
    @Override
    public OlapBitmap fastcrossjoin_reduce(
            N_FastCrossjoinContext context,
            S_NonEmptyBehavior nonEmptyBehavior,
            boolean isfcjReduce,
            int setIndex,
            OlapBitmap tuplesReducer,
            N_FastCj_Cache filterMembers,
            OlapBitmap newReducingBitmap) {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return OlapBitmapFactory.createBitmapEmptyReadOnly();
        }
        return fastcrossjoin_reduce(context, nonEmptyBehavior, isfcjReduce, factPage, setIndex, tuplesReducer, filterMembers, newReducingBitmap);
    }


    @Override
    public void fast_crossjoin_addToGlobalFilter(
            N_FastCrossjoinContext context,
            S_FactTuplesDef tuples,
            OlapBitmap bitmap) {
        N_FactPage factPage = this.factPage.get();
        fast_crossjoin_addToGlobalFilter(context, factPage, tuples, bitmap);
    }


    /**
     * 0 when no page exists; otherwise the page's int row count widened to long.
     */
    @Override
    public long getRowCount() {
        N_FactPage factPage = this.factPage.get();
        if (factPage == null) {
            return 0L;
        }
        return factPage.getNumberOfRows();
    }


    /**
     * Hands the page to the crossjoin context only when a page exists; otherwise the context is
     * left untouched.
     */
    @Override
    public void fastcrossjoin_initTable(N_FastCrossjoinContext context) {
        N_FactPage factPage = this.factPage.get();
        if (factPage != null) {
            context.initCjTableContext(factPage);
        }
    }
}
