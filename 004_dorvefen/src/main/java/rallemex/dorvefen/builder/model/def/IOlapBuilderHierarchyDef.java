package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderExcelTimeLineSupport;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A hierarchy of a dimension; it creates the builder filling the OLAP hierarchy from the rows of the dimension table.
 */
public interface IOlapBuilderHierarchyDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    String getUUID();

    /**
     * Gives the hierarchy a new UUID.
     */
    void resetUUID();

    @Nullable
    String getDescription();

    boolean isDefault();

    @Nullable
    String getFolderName();

    @Nullable
    String getDefaultMemberName();

    int getTupleDimensionalityIndex();

    /**
     * The index is settable, so it can be assigned after the hierarchy is created.
     */
    void setTupleDimensionalityIndex(int tupleDimensionalityIndex);

    @Nullable
    OlapBuilderExcelTimeLineSupport getExcelTimeLineSupport();

    boolean aggrFactOnAncestor();

    boolean hasAll();

    /**
     * Both names of the all level and all member may be null.
     */
    @Nullable
    String getAllLevelName();

    @Nullable
    String getAllMemberName();

    List<IOlapBuilderHierarchyLevelDef> getLevels();

    boolean isParentChild();

    boolean isAttributeHierarchy();

    /**
     * Returns the listener that fills the OLAP hierarchy from the rows of the dimension table.
     */
    IOlapBuilderDimensionListener createBuilder(OlapBuilderContext context, OlapDimension dimension);

    List<OlapBuilderDataColumnRef> getAllFactIndexingColumns();

    boolean mightBeIndexingByOneLevel();

    /**
     * Returns a boolean, so callers can tell whether the new order was taken.
     */
    boolean orderLevels(List<String> orderedNames);

    void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView);
}
