package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Hierarchy made of levels, with a caption and an optional All level (name of the level and of
 * its member).
 */
public abstract class OlapBuilderCommonHierarchy extends OlapBuilderBaseHierarchy {
    public static final CdProperty CAPTION = new CdReadWriteProperty(OlapBuilderCommonHierarchy.class, "caption");
    public static final CdProperty HAS_ALL_LEVEL = new CdReadWriteProperty(OlapBuilderCommonHierarchy.class, "hasAllLevel");
    public static final CdProperty ALL_LEVEL_NAME = new CdReadWriteProperty(OlapBuilderCommonHierarchy.class, "allLevelName");
    public static final CdProperty ALL_MEMBER_NAME = new CdReadWriteProperty(OlapBuilderCommonHierarchy.class, "allMemberName");
    public static final CdProperty LEVELS = new CdReadWriteProperty(OlapBuilderCommonHierarchy.class, "levels");

    @XmlElementRefs(@XmlElementRef(type = OlapBuilderHierarchyLevel.class))
    protected List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();

    @XmlAttribute
    @Nullable
    private String caption;
    /**
     * False unless the constructor or setHasAllLevel sets it.
     */
    @XmlAttribute
    private boolean hasAllLevel;
    @XmlAttribute
    @Nullable
    private String allLevelName;
    @XmlAttribute
    @Nullable
    private String allMemberName;

    protected OlapBuilderCommonHierarchy() {
    }

    protected OlapBuilderCommonHierarchy(String name, boolean isDefault, IOlapBuilderHierarchyLevelDef... levels) {
        this(name, isDefault, OlapBuilderAllLevelParsedDefinition.UNDEFINED, levels);
    }

    protected OlapBuilderCommonHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef,
                                         IOlapBuilderHierarchyLevelDef... levels) {
        // A null array gives no levels.
        this(name, isDefault, allLevelDef, levels != null ? Arrays.asList(levels) : null);
    }

    protected OlapBuilderCommonHierarchy(String name, boolean isDefault, OlapBuilderAllLevelParsedDefinition allLevelDef,
                                         @Nullable List<IOlapBuilderHierarchyLevelDef> levels) {
        super(null, name, isDefault, null);
        if (levels != null) {
            // The levels are copied into this hierarchy's own list, so later adds and moves leave
            // the caller's list alone.
            this.levels.addAll(levels);
        }
        // Otherwise there is no All level and both names stay null.
        if (allLevelDef.definesAll()) {
            this.hasAllLevel = true;
            this.allLevelName = allLevelDef.getAllLevelName();
            this.allMemberName = allLevelDef.getAllMemberName();
        }
    }

    @Override
    public List<IOlapBuilderHierarchyLevelDef> getLevels() {
        return levels;
    }

    public void addLevel(IOlapBuilderHierarchyLevelDef level) {
        levels.add(level);
    }

    @Nullable
    public String getCaption() {
        return caption;
    }

    public void setCaption(@Nullable String caption) {
        this.caption = caption;
    }

    @Override
    public boolean hasAll() {
        return hasAllLevel;
    }

    public void setHasAllLevel(boolean hasAllLevel) {
        this.hasAllLevel = hasAllLevel;
    }

    @Override
    @Nullable
    public String getAllLevelName() {
        // With an All level, a null or empty name gives "(All)". Without one the result is null,
        // even when a name is stored.
        return hasAllLevel ? (allLevelName == null || allLevelName.isEmpty() ? DEFAULT_ALL_LEVEL_NAME : allLevelName) : null;
    }

    @Override
    @Nullable
    public String getAllMemberName() {
        // Same rule as the level name, with "All" as the fallback.
        return hasAllLevel ? (allMemberName == null || allMemberName.isEmpty() ? DEFAULT_ALL_MEMBER_NAME : allMemberName) : null;
    }

    /**
     * For hierarchies generated from the columns of a table (dynamic hierarchies).
     */
    public void setAllMemberNameForDynHier(String allMemberName) {
        // Sets only the stored name; it is reported only when hasAllLevel is true.
        this.allMemberName = allMemberName;
    }

    @Override
    public boolean aggrFactOnAncestor() {
        // Facts aggregate on ancestors by default; OlapBuilderCommonExHierarchy makes this depend
        // on its aggregation type.
        return true;
    }

    @Override
    public boolean mightBeIndexingByOneLevel() {
        return false;
    }

    /**
     * The (hidden) property used to order the members of the level, if any.
     */
    @Nullable
    protected abstract OlapBuilderProperty getOrderMemberProperty(IOlapBuilderHierarchyLevelDef level);

    /**
     * The properties of the members of the level, including the ordering one.
     */
    public List<IOlapBuilderPropertyDef> getPropertiesForBuilder(IOlapBuilderHierarchyLevelDef level) {
        // A copy, so adding the ordering property leaves the level's own list unchanged. The
        // ordering property always comes last.
        List<IOlapBuilderPropertyDef> properties = new ArrayList<>(level.getPropertiesAndAttributes());
        OlapBuilderProperty orderProperty = getOrderMemberProperty(level);
        if (orderProperty != null) {
            properties.add(orderProperty);
        }
        return properties;
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        super.solveReference(referenceSolver, dataView);
        // Each level is resolved against the same view as the hierarchy, after the superclass.
        for (IOlapBuilderHierarchyLevelDef level : levels) {
            level.solveReference(referenceSolver, dataView);
        }
    }
}
