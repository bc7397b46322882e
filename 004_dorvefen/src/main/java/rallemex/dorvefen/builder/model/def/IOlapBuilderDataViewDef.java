package rallemex.dorvefen.builder.model.def;

import rallemex.common.math.CdSortingGraph;

import java.util.List;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.impl.view.common.OlapBuilderViewCycleDetector;
import rallemex.dorvefen.builder.ux.meta.dataview.UxBuilderDataViewTypeGroupId;

/**
 * Tabular data computed from other tables/views of the schema (its underlyings).
 */
public interface IOlapBuilderDataViewDef extends IOlapBuilderTabularDataDef {

    /**
     * Bounds the index accepted by getDirectUnderlying.
     */
    int getDirectUnderlyingsCount();

    /**
     * The ids of the tabular data the view reads.
     */
    List<String> getInternalTabularDataIds();

    IOlapBuilderTabularDataDef getDirectUnderlying(int index);

    /**
     * Takes a cycle detector because views can read other views.
     */
    void setupSelectedColumns(OlapBuilderErrorManager errorManager, OlapBuilderReferenceSolver referenceSolver, OlapBuilderViewCycleDetector cycleDetector);

    void onReferenceSolved(OlapBuilderErrorManager errorManager, CdSortingGraph<IOlapBuilderTabularDataDef> graph);

    void onReferenceSolvedFinished(OlapBuilderErrorManager errorManager);

    default UxBuilderDataViewTypeGroupId getUxGroupId() {
        // Views that do not override this fall into the 'others' group of the builder UX.
        return UxBuilderDataViewTypeGroupId.dvTypeGroupOthers;
    }
}
