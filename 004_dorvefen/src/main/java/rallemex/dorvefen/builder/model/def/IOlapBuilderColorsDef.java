package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;

import org.jetbrains.annotations.Nullable;

/**
 * Colors of members, read from a table.
 */
public interface IOlapBuilderColorsDef extends IOlapBuilderValidationEnabled {

    boolean isActivated();

    boolean isEnabled();

    @Nullable
    String getDataTableId();

    IOlapBuilderTabularDataDef getDataView();

    /**
     * The data view argument may be null, unlike the one returned by getDataView.
     */
    void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView);
}
