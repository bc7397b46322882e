package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderTableListener;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderChangeDefinitionListener;
import rallemex.dorvefen.cluster.shared.schema.S_DimensionDef;
import rallemex.dorvefen.cluster.shared.schema.S_SchemaDef;
import rallemex.dorvefen.enums.OlapFactRowAggregationType;
import rallemex.dorvefen.enums.OlapPartitioningType;
import rallemex.dorvefen.enums.OlapUnresolvedRowsBehavior;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.level.OlapLevel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Facts of a measure group: a table (or view) linked to dimensions, with its measures.
 */
public interface IOlapBuilderBaseFactsDef<PARENT extends IOlapBuilderValidationEnabled, P extends IOlapBuilderBaseFactsDef> extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    String getUUID();

    /**
     * Called before the facts are written: the links are ordered as the given dimensions.
     */
    void beforeMarshal(List<IOlapBuilderDimensionDef> dimensions);

    String getMeasureGroupName();

    void setMeasureGroupName(String measureGroupName);

    @Nullable
    String getDescription();

    String getCubeName();

    boolean isNewGeneration();

    Set<S_DimensionDef> getDimensionsWithReverseIndex(S_SchemaDef cSchema);

    boolean definesDimension(IOlapBuilderDimensionDef dimension);

    OlapUnresolvedRowsBehavior getUnresolvedRowsBehavior();

    /**
     * Each dimension linked to the facts, with the links that join the facts to it.
     */
    Map<IOlapBuilderDimensionDef, IOlapBuilderDataViewLinksDef> getDimensionMap();

    boolean containsDimension(String name);

    String getDataTableId();

    IOlapBuilderTabularDataDef getDataView();

    OlapFactRowAggregationType rowFactAggregationType();

    List<IOlapBuilderMeasureDef> getMeasures();

    IOlapBuilderMeasureDef createEmptyMeasure();

    void addOrUpdateMeasureForUx(IOlapBuilderMeasureDef measure);

    void removeMeasureForUX(IOlapBuilderMeasureDef measure);

    /**
     * Null when no measure of that name is defined.
     */
    @Nullable
    IOlapBuilderMeasureDef getDefinedMeasure(String name);

    /**
     * Null when no measure has that UUID.
     */
    @Nullable
    IOlapBuilderMeasureDef getDefinedMeasureByUUID(String uuid);

    List<IOlapBuilderMeasureDef> getDefinedMeasures();

    boolean orderMeasures(List<String> orderedNames);

    /**
     * Null when no partitioning level is set; getPartitioningLevelName may be null as well.
     */
    @Nullable
    OlapLevel getPartitioningLevel();

    @Nullable
    String getPartitioningLevelName();

    OlapPartitioningType getPartitioningType();

    /**
     * Builds the listener that takes the facts rows while the given cube is built.
     */
    IOlapBuilderTableListener createFactBuilder(OlapBuilderContext context, OlapRegularCube cube);

    void solveReference(OlapBuilderReferenceSolver referenceSolver);

    IOlapBuilderChangeDefinitionListener getDimensionListener();
}
