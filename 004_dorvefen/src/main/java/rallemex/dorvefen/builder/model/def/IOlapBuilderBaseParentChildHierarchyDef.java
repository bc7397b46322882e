package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A parent-child hierarchy: members come from (id, parent id) rows.
 */
public interface IOlapBuilderBaseParentChildHierarchyDef extends IOlapBuilderHierarchyDef {

    IOlapBuilderDataColumnDef getId();

    IOlapBuilderDataColumnDef getParentId();

    IOlapBuilderDataColumnDef getMemberName();

    /**
     * Declared nullable, unlike the column reference returned by getMemberKeyColumnRef.
     */
    @Nullable
    IOlapBuilderDataColumnDef getMemberKey();

    OlapBuilderDataColumnRef getMemberKeyColumnRef();

    boolean isFirstLevelAll();

    /**
     * Null when no level name pattern is set.
     */
    @Nullable
    String getLevelNamePattern();

    String addAllMemberName();

    List<IOlapBuilderPropertyDef> getProperties();

    boolean orderProperties(List<String> orderedNames);

    List<IOlapBuilderPropertyDef> getPropertiesForBuilder(String levelName);
}
