package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.enums.OlapAggregationType;

import org.jetbrains.annotations.Nullable;

/**
 * A measure of a measure group: aggregation of the values of one column of the facts.
 */
public interface IOlapBuilderMeasureDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    void setName(String name);

    String getUUID();

    String getKey();

    OlapBuilderInputType getFactDataType();

    @Nullable
    OlapBuilderColumnDecorationType getFactDataTypeDecoration();

    OlapBuilderInputType getInputValueType();

    @Nullable
    String getRollupHierarchy();

    OlapAggregationType getAggregationType();

    /**
     * The flag is read together with the aggregation type.
     */
    boolean emptyIsZero();

    IOlapBuilderDataColumnDef getColumn();

    @Nullable
    String getCellProperties();

    boolean isManyToManyMember();

    /**
     * Returns a measure def rather than void, so callers use the returned value.
     */
    IOlapBuilderMeasureDef setupForEmptyModel();

    void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataTable);
}
