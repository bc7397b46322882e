package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.builder.model.impl.hierarchy.IOlapBuilderBaseHierarchyLevelDef;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.enums.OlapMemberNotKeyOrder;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One level of a multi-level hierarchy: its key and name columns, member ordering and properties.
 */
public interface IOlapBuilderHierarchyLevelDef extends IOlapBuilderBaseHierarchyLevelDef, IOlapBuilderValidationEnabled {

    void resetUUID();

    /**
     * Key columns come both as references and as column defs.
     */
    List<OlapBuilderDataColumnRef> getKeyColumnsRef();

    OlapBuilderDataColumnRef getNameColumnRef();

    List<IOlapBuilderDataColumnDef> getKeyColumns();

    IOlapBuilderDataColumnDef getNameColumn();

    List<OlapBuilderInputType> getKeyTypes();

    boolean isKeyUniqueInLevel();

    /**
     * These setters take no argument, so they have no value with which to clear a flag.
     */
    void setKeyUniqueInLevel();

    boolean isNameUniqueInLevel();

    void setNameUniqueInLevel();

    boolean isNameUniqueInParent();

    void setNameUniqueInParent();

    boolean ignoreNameCollision();

    boolean isNameSameAsKey();

    boolean checkKeyUnique();

    @Nullable
    OlapLevelType getLevelType();

    List<IOlapBuilderPropertyDef> getProperties();

    List<IOlapBuilderAttributeDef> getAttributes();

    List<IOlapBuilderPropertyDef> getPropertiesAndAttributes();

    boolean orderProperties(List<String> orderedNames);

    String getMissingAttributeMemberName();

    OlapMemberOrderByType getOrderMembersByType();

    OlapMemberOrderKind getOrderKind();

    OlapMemberNotKeyOrder getOrderNoKey();

    /**
     * Null when members are not ordered by a column.
     */
    @Nullable
    IOlapBuilderDataColumnDef getOrderMembersColumn();

    /**
     * Null when members are not ordered by a property.
     */
    @Nullable
    OlapBuilderProperty getOrderByProperty();

    void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView);

    /**
     * Unlike the uniqueness flags, this flag is set with an explicit value.
     */
    void setIsFactIndexing(boolean isFactIndexing);

    boolean isFactIndexing();

    boolean isDoNotValidateEmptyLevel();

    String getTooltipForLevel();
}
