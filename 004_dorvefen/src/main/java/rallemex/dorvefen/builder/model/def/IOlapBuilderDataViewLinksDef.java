package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeDef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * How fact rows are linked to a dimension: the fact columns (to) matched against key columns of
 * the dimension table (from), possibly through a bridge (lookup) table.
 */
public interface IOlapBuilderDataViewLinksDef {

    OlapBuilderDataViewLinksType getType();

    /**
     * Links written before link types existed: the level is found from the key columns.
     */
    boolean isOldType();

    /**
     * The columns of the dimension table.
     */
    List<IOlapBuilderDataColumnDef> getFromColumns();

    /**
     * The columns of the fact table.
     */
    List<IOlapBuilderDataColumnDef> getToColumns();

    /**
     * The columns whose values make the keys of the linked members.
     */
    List<IOlapBuilderDataColumnDef> getDimensionBindingColumn();

    /**
     * The names of the levels linked (INTERMEDIATE_LEVEL and LEVEL_LIST links).
     */
    @Nullable
    List<String> getFromLevelNames();

    boolean isBridge();

    /**
     * The bridge (lookup) tables translating the fact values into dimension keys; null when none.
     */
    @Nullable
    OlapBridgeDef buildBridge();

    /**
     * Takes both sides: the from columns belong to the dimension table, the to columns to the
     * facts table.
     */
    void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dimensionDataView, IOlapBuilderTabularDataDef factsDataView);
}
