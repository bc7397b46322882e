package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.type.MembersBehavior;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import java.util.List;

import rallemex.dorvefen.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;

import org.jetbrains.annotations.Nullable;

/**
 * A dimension of the schema: its hierarchies and the tabular data their members are read from.
 */
public interface IOlapBuilderDimensionDef<T extends IOlapBuilderHierarchyDef> extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    String getId();

    @Nullable
    String getDescription();

    List<T> getHierarchies();

    List<String> getHierarchyNames();

    /**
     * Null when no hierarchy has the given name.
     */
    @Nullable
    IOlapBuilderHierarchyDef getHierarchy(String name);

    boolean orderHierarchies(List<String> orderedNames);

    @Nullable
    String getUnknownMemberName();

    boolean isFactIndexing();

    boolean isIndexingByRange();

    boolean isTimeDimension();

    boolean isDefaultTimeDimension();

    boolean changesOnIncrementalLoad();

    @Nullable
    String getDataTableId();

    IOlapBuilderTabularDataDef getDataView();

    List<Class<? extends IOlapBuilderHierarchyDef>> getPotentialHierarchies();

    @Nullable
    MembersBehavior getMembersBehavior();

    boolean getAlwaysVisibleReporting();

    @Nullable
    MembersUpperLowerStrategyType getMembersUpperLowerCaseStrategy();

    /**
     * May be null; getValidatedDefaultHierarchy below is declared non-null.
     */
    @Nullable
    T getDefaultHierarchy();

    T getValidatedDefaultHierarchy();

    List<IOlapBuilderAttributeDef> getAttributes();

    BaseDimensionBuilder createBuilder(OlapBuilderContext context, OlapDimension olapDimension);

    /**
     * The data view may be null here, unlike the one returned by getDataView.
     */
    void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView);
}
