package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;

import org.jetbrains.annotations.Nullable;

/**
 * A member property read from a column of the dimension table.
 */
public interface IOlapBuilderPropertyDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    IOlapBuilderDataColumnDef getPropertyColumn();

    /**
     * Resolves the property column against the data view of the dimension.
     */
    void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView);
}
