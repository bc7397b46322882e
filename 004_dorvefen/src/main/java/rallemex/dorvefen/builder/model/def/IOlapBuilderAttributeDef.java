package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;

import org.jetbrains.annotations.Nullable;

/**
 * A level attribute: a member property also exposed as its own (attribute) hierarchy.
 */
public interface IOlapBuilderAttributeDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    IOlapBuilderDataColumnDef getAttributeColumn();

    @Nullable
    String getNameIfNull();

    @Nullable
    OlapMemberOrderKind getOrderKind();

    OlapMemberOrderByType getOrderMembersByType();

    int getTupleDimensionalityIndex();

    /**
     * Unlike the other values here, this index can be changed after the definition exists.
     */
    void setTupleDimensionalityIndex(int tupleDimensionalityIndex);

    void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView);

}
