package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;

import java.util.List;

/**
 * How fact rows are linked to a dimension: fact columns matched against the key columns of a level of the dimension.
 */
public interface IOlapBuilderDataViewLinksDef {

    OlapBuilderDataViewLinksType getType();

    List<IOlapBuilderDataColumnDef> getToColumns();

    List<IOlapBuilderDataColumnDef> getFromColumns();

    void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dimensionDataView, IOlapBuilderTabularDataDef factsDataView);
}
