/*
 * Holds the definition of one measure: its name, its index into the facts, the cube input type
 * with an optional decoration, the aggregation used along hierarchies, and how an empty cell is
 * read. The constructor creates a reference object and links it back to this definition. Alias
 * status and the facts column are read through the index. toEmptyZeroIfNeeded turns an MDX null
 * into zero when the measure asks for it.
 */
package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public class S_MeasureDef {
    /**
     * Created in the constructor with the measure name and pointed back at this instance, so
     * anything holding the reference can reach this definition.
     */
    private final S_MeasureRef               ref;
    private final String                     name;
    private final S_MeasureIndex             index;
    private final OlapBuilderInputType       cubeDataType;
    @Nullable
    private final OlapBuilderColumnDecorationType
                                             cubeDataTypeDecoration;
    private final OlapAggregationType        hierarchyAggregationType;
    private final boolean                    emptyIsZero;
    /**
     * Only read when emptyIsZero is set; it is passed to asZeroForEmpty to pick the form of the
     * zero.
     */
    private final boolean                    emptyIsZeroAsDouble;

    public S_MeasureDef(final String name,
                        final S_MeasureGroupDef measureGroup,
                        final S_MeasureIndex index,
                        final OlapBuilderInputType cubeDataType,
                        @Nullable final OlapBuilderColumnDecorationType cubeDataTypeDecoration,
                        final OlapAggregationType hierarchyAggregationType,
                        final boolean emptyIsZero,
                        final boolean emptyIsZeroAsDouble) {
        this.ref = new S_MeasureRef(name);
        this.ref.setReferenced(this);
        this.name = name;
        this.index = index;
        this.cubeDataType = cubeDataType;
        this.cubeDataTypeDecoration = cubeDataTypeDecoration;
        this.hierarchyAggregationType = hierarchyAggregationType;
        this.emptyIsZero = emptyIsZero;
        this.emptyIsZeroAsDouble = emptyIsZeroAsDouble;
    }

    public S_MeasureRef getRef() { 
        return this.ref;
    }

    public String getName() {
        return this.name;
    }

    public S_MeasureIndex getIndex() {
        return this.index;
    }

    public boolean isAlias() {
        return this.index.isAlias();
    }

    public int getFactsColumnIndex() {
        return this.index.getFactsColumnIndex();
    }

    public OlapBuilderInputType getCubeDataType() {
        return this.cubeDataType;
    }

    @Nullable
    public OlapBuilderColumnDecorationType getCubeDataTypeDecoration() {
        return this.cubeDataTypeDecoration;
    }

    public OlapAggregationType getHierarchyAggregationType() {
        return this.hierarchyAggregationType;
    }

    public boolean isEmptyIsZero() {
        return this.emptyIsZero;
    }

    /**
     * Non-null values pass through unchanged, and so does null when emptyIsZero is false; only an
     * MDX null with emptyIsZero set becomes the zero entity.
     */
    public OlapScalarEntity toEmptyZeroIfNeeded(final OlapScalarEntity scalar) {
        return (this.emptyIsZero && scalar.isMdxNull()) ? OlapNumericEntity.asZeroForEmpty(this.emptyIsZeroAsDouble) : scalar;
    }
}
