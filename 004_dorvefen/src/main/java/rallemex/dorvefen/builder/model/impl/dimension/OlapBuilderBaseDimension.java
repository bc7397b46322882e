package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.builders.dimension.BaseDimensionBuilder;
import rallemex.dorvefen.builder.model.builders.dimension.OlapBuilderDimensionBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderCubeDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderDimensionValidator;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDimensionDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderMultiLevelHierarchy;
import rallemex.dorvefen.builder.type.MembersBehavior;
import rallemex.dorvefen.builder.type.MembersUpperLowerStrategyType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Name, id and options common to every kind of dimension definition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseDimension<T extends IOlapBuilderHierarchyDef> implements IOlapBuilderDimensionDef<T> {
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "name");
    public static final CdProperty DESCRIPTION = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "description");
    public static final CdProperty ALWAYS_VISIBLE_REPORTING = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "alwaysVisibleReporting");
    public static final CdProperty MEMBERS_UPPER_LOWER_CASE_STRATEGY = new CdReadWriteProperty(OlapBuilderBaseDimension.class, "membersUpperLowerCaseStrategy");

    @XmlAttribute(required = true)
    private String id = UUID.randomUUID().toString();
    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute
    @Nullable
    private String description;
    @XmlAttribute
    private boolean alwaysVisibleReporting;
    @XmlAttribute
    @Nullable
    private MembersUpperLowerStrategyType membersUpperLowerCaseStrategy;

    protected OlapBuilderBaseDimension() {
    }

    /**
     * Leaves description, visibility and case strategy at their defaults.
     */
    protected OlapBuilderBaseDimension(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * A multi-level dimension reading its members from the given table; the first hierarchy is
     * the default one.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static IOlapBuilderDimensionDef<IOlapBuilderHierarchyDef> createMultiLevelDimension(IOlapBuilderTabularDataDef table, String name, String id,
                                                                          OlapBuilderMultiLevelHierarchy... hierarchies) {
        OlapBuilderMultiLevelDimension dimension = new OlapBuilderMultiLevelDimension();
        dimension.setId(id);
        dimension.setName(name);
        dimension.setDataView(table);
        // Hierarchies are added in the given order. With none, the dimension has no hierarchy, and
        // createBuilder fails because there is no default one.
        for (OlapBuilderMultiLevelHierarchy hierarchy : hierarchies) {
            dimension.addHierarchy(hierarchy);
        }
        // The cast goes through the raw type, which is why the unchecked warnings are suppressed.
        return (IOlapBuilderDimensionDef) dimension;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A new id (and new hierarchy uuids), e.g. for a copied dimension.
     */
    public String resetId() {
        // The hierarchy uuids are renewed as well, so a copy shares no identifier with the
        // dimension it came from.
        id = UUID.randomUUID().toString();
        resetHierarchyUUIDs();
        return id;
    }

    /**
     * Does nothing here; subclasses that hold hierarchies override it.
     */
    protected void resetHierarchyUUIDs() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public boolean getAlwaysVisibleReporting() {
        return alwaysVisibleReporting;
    }

    @Nullable
    public MembersUpperLowerStrategyType getMembersUpperLowerCaseStrategy() {
        return membersUpperLowerCaseStrategy;
    }

    @Override
    public boolean isFactIndexing() {
        return true;
    }

    @Override
    public boolean isIndexingByRange() {
        return false;
    }

    @Override
    public boolean isTimeDimension() {
        return false;
    }

    @Override
    public boolean isDefaultTimeDimension() {
        return false;
    }

    public boolean withCreateHierarchy() {
        return true;
    }

    public void addHierarchy(T hierarchy) {
        // This kind accepts no hierarchy from the user; subclasses that do override this and
        // removeHierarchy.
        throw new IllegalStateException("dimension [" + name + "] has no user defined hierarchy");
    }

    public boolean removeHierarchy(T hierarchy) {
        return false;
    }

    /**
     * Null means this kind of dimension cannot create a hierarchy.
     */
    @Nullable
    public IOlapBuilderHierarchyDef createEmptyHierarchy() {
        return null;
    }

    @Nullable
    public abstract IOlapBuilderTabularDataDef getDataView(Map<String, IOlapBuilderDataTableDef> tables);

    @Override
    @Nullable
    public MembersBehavior getMembersBehavior() {
        return null;
    }

    /**
     * The default hierarchy, or the first one when none is flagged as default.
     */
    @Nullable
    public T getDefaultHierarchy() {
        // If several are flagged, the first flagged wins. With [A, B*] this gives B, with [A, B]
        // it gives A, and with [] it gives null.
        List<T> hierarchies = getHierarchies();
        for (T hierarchy : hierarchies) {
            if (hierarchy.isDefault()) {
                return hierarchy;
            }
        }
        return hierarchies.isEmpty() ? null : hierarchies.get(0);
    }

    /**
     * The hierarchy flagged as default; fails when there is none.
     */
    public T getValidatedDefaultHierarchy() {
        for (T hierarchy : getHierarchies()) {
            if (hierarchy.isDefault()) {
                return hierarchy;
            }
        }
        // Unlike getDefaultHierarchy, there is no fallback to the first hierarchy.
        throw new OlapBuilderErrorException(OlapBuilderErrorCode.DIMENSION_WITH_NO_DEFAULT_HIERARCHY, name);
    }

    /**
     * The attributes of the levels of the default hierarchy.
     */
    public List<IOlapBuilderAttributeDef> getAttributes() {
        // A new list on each call, in level order; it is empty when there is no hierarchy.
        List<IOlapBuilderAttributeDef> attributes = new ArrayList<>();
        T defaultHierarchy = getDefaultHierarchy();
        if (defaultHierarchy != null) {
            for (IOlapBuilderHierarchyLevelDef level : defaultHierarchy.getLevels()) {
                attributes.addAll(level.getAttributes());
            }
        }
        return attributes;
    }

    @Override
    public BaseDimensionBuilder createBuilder(OlapBuilderContext context, OlapDimension olapDimension) {
        // The builder needs a hierarchy flagged as default. A dimension whose hierarchies have no
        // flag fails here, even though getDefaultHierarchy would pick the first one.
        return new OlapBuilderDimensionBuilder<>(context, olapDimension, getHierarchies(), getValidatedDefaultHierarchy());
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {
        // Every hierarchy gets the same view that was passed in. Subclasses resolve their own
        // table first and pass that instead.
        for (T hierarchy : getHierarchies()) {
            hierarchy.solveReference(referenceSolver, dataView);
        }
    }

    @Override
    public OlapBuilderValidator<IOlapBuilderCubeDef, IOlapBuilderDimensionDef<T>> getValidator() {
        return new OlapBuilderDimensionValidator<>();
    }

    @Override
    public String getContextVisualId() {
        // Null until a name is set.
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

}
