package rallemex.dorvefen.builder.model.def;

import rallemex.common.math.CdSortingGraph;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.dorvefen.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;

/**
 * Tabular data computed from other tables/views of the schema (its underlyings).
 */
public interface IOlapBuilderDataViewDef extends IOlapBuilderTabularDataDef {

    int getDirectUnderlyingsCount();

    IOlapBuilderTabularDataDef getDirectUnderlying(int index);

    void setupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector);

    void onReferenceSolved(OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph);

    void onReferenceSolvedFinished(OlapBuilderErrorManager errorManager);

    default UxBuilderDataViewTypeGroupId getUxGroupId() {
        return UxBuilderDataViewTypeGroupId.dvTypeGroupOthers;
    }
}
