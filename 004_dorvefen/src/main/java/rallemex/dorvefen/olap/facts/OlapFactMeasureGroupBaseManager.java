/*
 * Holds what every fact manager of one cube measure group shares: the composed name, the measures
 * of the group and the facts definition. Subclasses supply storage, processing, partition
 * handling, write-back and evaluation through the abstract methods. The dimensionality and the
 * indexing-dimension list start null and are filled by initLazyVariables. Until then
 * containsDimension asks the facts definition instead, resetForSchema and validateForMergedSchema
 * throw, and the statistics and hierarchy helpers treat the indexing dimensions as absent.
 * Statistics merge per-level and per-partition figures filled by the subclass with unresolved-row
 * counts and a cell count taken from the indexing dimensions. Equality and hashing rest only on
 * the runtime class and the composed name.
 */
package rallemex.dorvefen.olap.facts;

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
import rallemex.dorvefen.cluster.shared.facts.bitmap.S_FactBitmapContainerFactory;
import rallemex.dorvefen.cluster.shared.schema.S_HierarchyDimensionality;
import rallemex.dorvefen.cluster.shared.schema.S_MeasureGroupRef;
import rallemex.dorvefen.common.OlapIdentity;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapFactDimensionality;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;
import rallemex.dorvefen.olap.goodies.unresolverows.OlapUnresolvedRowsManager;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationForTests;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.dorvefen.olap.schema.stats.OlapDimensionStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsLevelsBitmapsStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsPartitionStats;
import rallemex.dorvefen.olap.schema.stats.OlapFactsStats;
import rallemex.dorvefen.olap.schema.stats.OlapHierarchyStats;
import rallemex.dorvefen.olap.schema.stats.OlapStatsContext;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class OlapFactMeasureGroupBaseManager
        implements IOlapFactMeasureGroupManagerForEval, IOlapFactManagerForWriteBack, OlapIdentity {
//--------------------------------------------------------------------------------------------------------------------
// Members
//--------------------------------------------------------------------------------------------------------------------
    private static final OlapNameContext nameContext = OlapNameContext.DEFAULT_VALUES;
    /**
     * Built during field initialisation, before the constructor body assigns the other final
     * fields; asSurrogate hands out this one instance for the whole life of the manager.
     */
    private final OlapFactMeasureGroupSurrogate surrogate = new OlapFactMeasureGroupSurrogate(this);
    /**
     * Its isInMemory answer decides isFactsInFiles, which is reported in both statistics methods.
     */
    private final IOlapFactListFactory factsColumnListFactory;
    /**
     * Its isInFile answer decides isIndexInFiles, which is also reported in the statistics.
     */
    private final S_FactBitmapContainerFactory factsBitmapContainerFactory;
    /**
     * Cube name and measure group name joined by a dot; equals, hashCode, toString and the
     * statistics warnings all use it.
     */
    private final String name;
    private final String measureGroupName;
    /**
     * Taken from the facts definition's own name, which can differ from measureGroupName taken
     * from getMeasureGroupName.
     */
    private final String measureGroupNameInFacts;
    private final OlapCube cube;
    private final IOlapBuilderBaseFactsDef factsDefinition;
    private final OlapPartitioningType partitionType;
    private final List<OlapMeasureMember> measures;

    // ===== Lazy variables =====

    private OlapFactDimensionality dimensionality;
    /**
     * Copy of the dimensions given to initLazyVariables, in their iteration order; cell count,
     * indexing hierarchies and schema reset all walk this list.
     */
    private List<OlapDimension> indexingDimensions;

//--------------------------------------------------------------------------------------------------------------------
// Initialization
//--------------------------------------------------------------------------------------------------------------------

    public OlapFactMeasureGroupBaseManager(
            IOlapFactListFactory factsColumnListFactory,
            S_FactBitmapContainerFactory factsBitmapContainerFactory, OlapCube cube,
            IOlapBuilderBaseFactsDef factsDefinition, OlapPartitioningType partitionType) {
        this.factsColumnListFactory = factsColumnListFactory;
        this.factsBitmapContainerFactory = factsBitmapContainerFactory;
        // For example, cube "Sales" and measure group "Amounts" give "Sales.Amounts"; the cube
        // name is read in the DEFAULT_VALUES naming context.
        this.name = cube.getName(nameContext) + '.' + factsDefinition.getMeasureGroupName();
        this.measureGroupName = factsDefinition.getMeasureGroupName();
        this.measureGroupNameInFacts = factsDefinition.getName();
        this.cube = cube;
        this.factsDefinition = factsDefinition;
        this.partitionType = partitionType;
        // Looked up once here by measure group name; containsMeasure and getMeasures both read
        // this list.
        this.measures = cube.getMeasuresMembers(factsDefinition.getMeasureGroupName());
        // The check skips building the trace message when trace logging is off.
        if (OlapLoggers.FACTS.isTraceEnabled())
            OlapLoggers.FACTS.trace("MDX facts [" + name + "] is being created");
    }

//--------------------------------------------------------------------------------------------------------------------
// Surrogate
//--------------------------------------------------------------------------------------------------------------------

    @Override
    public OlapFactMeasureGroupSurrogate asSurrogate() {
        return surrogate;
    }


//--------------------------------------------------------------------------------------------------------------------
// Cluster
//--------------------------------------------------------------------------------------------------------------------

    public abstract void setupClusterInformation();
    public abstract void setupClusterBuildFactContext(OlapBuilderFactContext builderFactContext);
    public abstract S_MeasureGroupRef getClusterRef();

//--------------------------------------------------------------------------------------------------------------------
// Properties
//--------------------------------------------------------------------------------------------------------------------

    public OlapFactRowAggregationType rowFactAggregationType() {
        // Delegates to the facts definition on each call; it is not cached.
        return factsDefinition.rowFactAggregationType();
    }

    public OlapPartitioningType getPartitionType() {
        return partitionType;
    }

    protected abstract boolean isTablePartitioned();

    protected abstract boolean isLevelPartitioned();

    protected boolean isFactsInFiles() {
        // Inverted: facts count as in files whenever the column list factory is not in memory.
        return !factsColumnListFactory.isInMemory();
    }

    protected boolean isIndexInFiles() {
        return factsBitmapContainerFactory.isInFile();
    }

//--------------------------------------------------------------------------------------------------------------------
// Schema
//--------------------------------------------------------------------------------------------------------------------

    public void resetForSchema(OlapSchema newSchema, final int nextDimensionIndexOffset, final int nextHierarchyIndexOffset, final int nextPartitionIndexOffset) {
        // Requires a prior initLazyVariables call; the offset parameters play no part in this base
        // implementation.
        if (dimensionality == null)
            throw new RuntimeException("internal error: missing dimensionality");
        // The current indexing dimensions are passed so the dimensionality can be rebuilt against
        // the new schema.
        dimensionality.resetForSchema(newSchema, indexingDimensions);
    }

    public void validateForMergedSchema(OlapSchema mergedSchema, OlapSchema schemaReference) {
        if (dimensionality == null)
            throw new RuntimeException("internal error: missing dimensionality");
        // The composed name is passed along with the indexing dimensions for the dimensionality's
        // own validation.
        dimensionality.validateForMergedSchema(mergedSchema, name, indexingDimensions);
    }

//--------------------------------------------------------------------------------------------------------------------
// Lazy variables
//--------------------------------------------------------------------------------------------------------------------

    public void initLazyVariables(final Collection<OlapDimension> dimensions) {
        // Only the first call has any effect; later calls keep the first dimensions even when
        // given a different collection.
        if (dimensionality == null) {
            dimensionality = new OlapFactDimensionality();
            for (OlapDimension olapDimension : dimensions) {
                dimensionality.add(olapDimension);
            }
            // A separate list, so later changes to the caller's collection do not reach this
            // manager.
            indexingDimensions = new ArrayList<>();
            indexingDimensions.addAll(dimensions);
        }
    }

//--------------------------------------------------------------------------------------------------------------------
// Attributes
//--------------------------------------------------------------------------------------------------------------------

    public String getSchemaName() {
        return cube.getSchema().getName();
    }

    public String getCubeName() {
        return cube.getNameX();
    }

    @Override
    public final String getName() {
        return name;
    }

    public String getMeasureGroupName() {
        return measureGroupName;
    }

    public String getMeasureGroupNameInFacts() {
        return measureGroupNameInFacts;
    }

    @Override
    public final OlapCube getCube() {
        return cube;
    }

    public List<OlapMeasureMember> getMeasures() {
        return measures;
    }

    public final IOlapBuilderBaseFactsDef getFactsDefinition() {
        return factsDefinition;
    }

    public final OlapFactDimensionality getDimensionality() {
        return dimensionality;
    }

    @Override
    public final List<OlapDimension> getIndexingDimensions() {
        return indexingDimensions;
    }

    public final boolean containsDimension(OlapDimension dimension) {
        // Before initLazyVariables the check goes by the dimension's DEFAULT_VALUES name against
        // the facts definition; afterwards it uses the dimensionality.
        if (dimensionality == null)
            // Lazy variables not yet initialized: ask the facts definition
            return factsDefinition.containsDimension(dimension.getName(OlapNameContext.DEFAULT_VALUES));
        else
            return dimensionality.isIn(dimension);
    }

    public boolean containsMeasure(String measureName) {
        for (OlapMeasureMember measure : measures) {
            // Names are compared without regard to case; an empty measure list always gives false.
            if (OlapCaseInsensitiveName.equals(measure.getName(nameContext), measureName))
                return true;
        }
        return false;
    }

//--------------------------------------------------------------------------------------------------------------------
// File
//--------------------------------------------------------------------------------------------------------------------

    public abstract void restorePartition(OlapBuilderFactContext builderFactContext, int version, String partitionName, OlapBuilderInputType inputType, String input);

//--------------------------------------------------------------------------------------------------------------------
// Process
//--------------------------------------------------------------------------------------------------------------------

    public abstract void addFactEmptyRow(OlapBuilderFactContext builderFactContext, @Nullable IOlapBuilderTablePartitionKey partitionKey);

    public abstract void addFactRow(OlapBuilderFactContext builderFactContext, @Nullable IOlapBuilderTablePartitionKey partitionKey, IOlapBuilderFactMemberLineSolver memberLineSolver, OlapMeasureMember[] measureMembers, Object[] values);

    public abstract void addFactRows(OlapBuilderFactContext builderFactContext, N_FactPageBatchInfo factPageBatchInfo);

    public abstract void onProcessingTablePartitionCompleted(OlapBuilderContext builderContext, IOlapBuilderTablePartitionKey partitionKey);

    public abstract void onProcessFactsCompleted(OlapBuilderContext builderContext, OlapFileCleaner cleaner);

    public abstract void onIncrLoadProcessFactsCompleted(OlapBuilderContext builderContext);

//--------------------------------------------------------------------------------------------------------------------
// Eval
//--------------------------------------------------------------------------------------------------------------------

    @Override
    public abstract OlapScalarEntityFactColumn getFactColumn(OlapMeasureMember measureMember);

//--------------------------------------------------------------------------------------------------------------------
// Write back
//--------------------------------------------------------------------------------------------------------------------

    @Override
    public abstract OlapScalarEntityFactColumn resetFactColumn(OlapMeasureMember measureMember, OlapScalarEntityFactColumn factColumn);

    public abstract OlapScalarEntityFactColumn[] getColumnsForTest__();

    @Override
    public abstract OlapBitmap getBitmap4Writeback(List<OlapMember> members);

//--------------------------------------------------------------------------------------------------------------------
// Object
//--------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        OlapFactMeasureGroupBaseManager that = (OlapFactMeasureGroupBaseManager) o;
        // Two subclasses with the same cube and measure group are not equal, because the runtime
        // classes must match first.
        return name != null ? name.equals(that.name) : that.name == null;
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal managers share a hash code.
        return name != null ? name.hashCode() : 0;
    }

//--------------------------------------------------------------------------------------------------------------------
// Load table partition
//--------------------------------------------------------------------------------------------------------------------

    public abstract void deleteCategoryHierarchyBitmaps(OlapHierarchy hierarchy);

    public abstract boolean adoptPartitions(final OlapBuilderLoadEntityContext loadEntityContext, OlapBuilderContext builderContext, OlapFactMeasureGroupBaseManager source);

    public abstract boolean unloadPartitions(OlapBuilderUnloadPartitionsContext unloadPartitionsContext, List<String> partitionNames);

    public abstract List<OlapSchemaPartitionInformation> listPartitions(List<OlapSchemaPartitionInformation> informations, String admin, String password);

    public abstract void clearOnIncrLoadFullReload(OlapBuilderContext builderContext);

    public abstract void getInformationForPerformanceTests(OlapSchemaInformationForTests information);

//--------------------------------------------------------------------------------------------------------------------
// Dump
//--------------------------------------------------------------------------------------------------------------------

    public abstract void dumpIndex(File file);

//--------------------------------------------------------------------------------------------------------------------
// Statistics
//--------------------------------------------------------------------------------------------------------------------

    public OlapFactsStats createStats(OlapStatsContext statsContext, Map<String, OlapDimensionStats> mapDimensionStats) {
        OlapFactsLevelsBitmapsStats statsPerLevel = new OlapFactsLevelsBitmapsStats();
        List<OlapFactsPartitionStats> partitionsStats = new ArrayList<>();
        // The subclass fills both containers in place; they are then passed unchanged into the
        // result.
        createStats(statsContext, statsPerLevel, partitionsStats);
        OlapUnresolvedRowsManager unresolvedRowsManager = statsContext.getUnresolvedRowsManager();
        OlapCube cube = getCube();
        IOlapBuilderBaseFactsDef factsDefinition = getFactsDefinition();
        // Unresolved rows are looked up by cube and facts definition, so both counts are per
        // measure group.
        long unresolvedRowCount = unresolvedRowsManager.getCubesUnresolvedRowsCountForStatistics(cube, factsDefinition);
        long unresolvedRowRamSize = unresolvedRowsManager.getCubesUnresolvedRowsRamSizeForStatistics(cube, factsDefinition);

        // Product of the base-hierarchy member counts of every indexing dimension, with -1 meaning
        // unknown; a double keeps large products from overflowing. For example, base hierarchies
        // of 10 and 20 members give 200.0, while an empty indexing list gives 1.0.
        double cellCount;
        if (indexingDimensions != null) {
            cellCount = 1.0d;
            for (OlapDimension indexingDimension : indexingDimensions) {
                String indexingDimensionName = indexingDimension.getName(OlapNameContext.DEFAULT_VALUES);
                // Stats are keyed by the dimension's DEFAULT_VALUES name, so the caller's map must
                // use the same naming.
                OlapDimensionStats dimensionStats = mapDimensionStats.get(indexingDimensionName);
                if (dimensionStats == null) {
                    statsContext.addWarning(
                            "Cell count error for facts [" + getName() + "] : missing indexing dimension stats ["
                                    + indexingDimensionName + ']');
                    // The first missing dimension adds a warning and stops the loop; later
                    // dimensions are not checked.
                    cellCount = -1;
                    break;
                } else {
                    OlapHierarchyStats baseHierarchy = dimensionStats.getBaseHierarchy();
                    if (baseHierarchy == null) {
                        statsContext.addWarning(
                                "Cell count error for facts [" + name + "] : missing base-hierarchy for indexing dimension stats [" +
                                        indexingDimensionName + ']');
                        // A missing base hierarchy is handled like a missing dimension: warning,
                        // -1, and the loop stops.
                        cellCount = -1;
                        break;
                    } else {
                        cellCount *= baseHierarchy.getMemberCount();
                    }
                }
            }
        } else {
            // Dimensions not yet initialised: the cell count stays unknown without a warning.
            cellCount = -1;
        }
        // The -1 marker becomes a null cell count in the result.
        return new OlapFactsStats(getName(), isTablePartitioned(), isLevelPartitioned(), isIndexInFiles(), isFactsInFiles(), cellCount != -1 ? cellCount :
                null, unresolvedRowCount, unresolvedRowRamSize, partitionsStats, statsPerLevel);
    }

    protected abstract void createStats(OlapStatsContext statsContext, OlapFactsLevelsBitmapsStats statsPerLevel, List<OlapFactsPartitionStats> partitionsStats);

    /**
     * Lighter incremental-load variant: only partition stats come from the subclass, the cell
     * count is null, the unresolved RAM size is 0 and the level stats are empty.
     */
    public OlapFactsStats createIncrLoadStats(OlapStatsContext statsContext) {
        List<OlapFactsPartitionStats> partitionsStats = new ArrayList<>();
        createIncrLoadStats(partitionsStats);
        OlapUnresolvedRowsManager unresolvedRowsManager = statsContext.getUnresolvedRowsManager();
        long unresolvedRowCount =
                unresolvedRowsManager.getCubesUnresolvedRowsCountForStatistics(getCube(), getFactsDefinition());
        return new OlapFactsStats(getName(), isTablePartitioned(), isLevelPartitioned(), isIndexInFiles(), isFactsInFiles(), null,
                unresolvedRowCount, 0L,
                partitionsStats, new OlapFactsLevelsBitmapsStats());
    }

    protected abstract void createIncrLoadStats(List<OlapFactsPartitionStats> partitionsStats);

    /**
     * Gathers every hierarchy of each indexing dimension, in dimension order; gives an empty list
     * before initLazyVariables.
     */
    public List<OlapHierarchy> createIndexingHierarchies() {
        List<OlapHierarchy> indexingHierarchies = new ArrayList<>();
        if (indexingDimensions != null) {
            for (OlapDimension indexingDimension : indexingDimensions) {
                indexingHierarchies.addAll(indexingDimension.getHierarchies());
            }
        }
        return indexingHierarchies;
    }

    public S_HierarchyDimensionality createIndexingHierarchiesDimensionality() {
        // This local variable hides the dimensionality field; it holds the tuple dimensionality
        // index of each indexing hierarchy.
        S_HierarchyDimensionality dimensionality = new S_HierarchyDimensionality();
        List<OlapHierarchy> indexingHierarchies = createIndexingHierarchies();
        for (OlapHierarchy indexingHierarchy : indexingHierarchies) {
            dimensionality.addHierarchy(indexingHierarchy.getTupleDimensionalityIndex());
        }
        return dimensionality;
    }

    /**
     * Tested through the owning dimension, so every hierarchy of an indexing dimension counts as
     * indexed; needs initLazyVariables first.
     */
    public boolean isIndexedBy(OlapHierarchy hierarchy) {
        OlapDimension dimension = hierarchy.getDimension();
        return dimensionality.isIn(dimension);
    }

    @Override
    public String toString() {
        // Same composed name as getName, so logs show "cube.measureGroup".
        return getName();
    }
}
