/*
 * Defines a multi-level hierarchy as a list of levels held by the common hierarchy base, plus an
 * optional Excel timeline setting and a transient attribute-hierarchy flag. The static create
 * method builds the attribute form of this hierarchy: one level copied from an attribute
 * definition, with an All level that uses the base default names. When the model is built,
 * createBuilder picks a default or non-default builder based on isDefault().
 * getAllFactIndexingColumns collects one set of columns per level, walking from the last level
 * back to the first.
 */
package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdSetList;
import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.builders.IOlapBuilderDimensionListener;
import rallemex.dorvefen.builder.model.builders.hierarchy.OlapBuilderDefaultMultiLevelHierarchyBuilder;
import rallemex.dorvefen.builder.model.builders.hierarchy.OlapBuilderNoDefaultMultiLevelHierarchyBuilder;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderAllLevelParsedDefinition;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderNamedDefinitionHelper;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Serialized under the multiLevelHierarchy element. excelTimeLineSupport round-trips as an
 * optional element, while the attribute flag is excluded from XML.
 */
@XmlRootElement(name = "multiLevelHierarchy")
public class OlapBuilderMultiLevelHierarchy extends OlapBuilderCommonHierarchy {

    //----------------------------------------------
    // Properties
    //----------------------------------------------

    public static final CdProperty EXCEL_TIME_LINE_SUPPORT = new CdReadWriteProperty(OlapBuilderMultiLevelHierarchy.class, "excelTimeLineSupport");

    //----------------------------------------------
    // Fields
    //----------------------------------------------

    @XmlElement(required = false)
    @Nullable
    private OlapBuilderExcelTimeLineSupport excelTimeLineSupport;
    /**
     * Only create sets this, through the private setter. Because the field is XmlTransient, a
     * hierarchy read back from XML reports false.
     */
    @XmlTransient
    private boolean isAttributeHierarchy;

    //----------------------------------------------
    // Constructors
    //----------------------------------------------

    public OlapBuilderMultiLevelHierarchy() {
        // Delegates to the varargs constructor with no name, not default, and an empty level
        // array. This is the form JAXB instantiates before it fills the fields.
        this(null, false);
    }

    public OlapBuilderMultiLevelHierarchy(String name,
                                          boolean isDefaultHierarchy,
                                          OlapBuilderAllLevelParsedDefinition allLevelDef,
                                          List<IOlapBuilderHierarchyLevelDef> levels) {
        super(name, isDefaultHierarchy, allLevelDef, levels);
    }

    public OlapBuilderMultiLevelHierarchy(String name,
                                          boolean isDefaultHierarchy,
                                          List<IOlapBuilderHierarchyLevelDef> levels) {
        // Without an explicit All-level definition, the All level is recorded as UNDEFINED.
        super(name, isDefaultHierarchy, OlapBuilderAllLevelParsedDefinition.UNDEFINED, levels);
    }

    public OlapBuilderMultiLevelHierarchy(String name,
                                          boolean isDefaultHierarchy,
                                          IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefaultHierarchy, levels);
    }

    public OlapBuilderMultiLevelHierarchy(String name,
                                          boolean isDefaultHierarchy,
                                          OlapBuilderAllLevelParsedDefinition allLevelDef,
                                          IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefaultHierarchy, allLevelDef, levels);
    }

    public OlapBuilderMultiLevelHierarchy(String name,
                                          boolean isDefaultHierarchy,
                                          OlapBuilderExcelTimeLineSupport excelTimeLineSupport,
                                          OlapBuilderAllLevelParsedDefinition allLevelDef,
                                          IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefaultHierarchy, allLevelDef, levels);
        // This is the only constructor that sets the timeline support; every other constructor
        // leaves it null.
        this.excelTimeLineSupport = excelTimeLineSupport;
    }

    //----------------------------------------------
    // Methods
    //----------------------------------------------

    public static OlapBuilderMultiLevelHierarchy create(
            final IOlapBuilderAttributeDef attributeDef,
            final IOlapBuilderHierarchyLevelDef level) {
        // The single level takes its name and column from the attribute, and the hierarchy reuses
        // that same name.
        final String attributeName = attributeDef.getName();
        final OlapBuilderHierarchyLevel singleLevel = new OlapBuilderHierarchyLevel(
                attributeName,
                attributeDef.getAttributeColumn());

        singleLevel.setOrderKind(attributeDef.getOrderKind());

        singleLevel.setOrderMembersByType(attributeDef.getOrderMembersByType());

        // Member ordering comes from the attribute, except orderNoKey, which is the one setting
        // read from the passed level.
        singleLevel.setOrderNoKey(level.getOrderNoKey());

        singleLevel.setAttributeNameIfNull(attributeDef.getNameIfNull());

        // The level is flagged as having unique keys and unique names within itself.
        singleLevel.setKeyUniqueInLevel(true);

        singleLevel.setNameUniqueInLevel();

        // The All level and All member use the base hierarchy's default names, so every attribute
        // hierarchy made here has an All level.
        final OlapBuilderAllLevelParsedDefinition all = OlapBuilderAllLevelParsedDefinition.create(
                OlapBuilderBaseHierarchy.DEFAULT_ALL_LEVEL_NAME,
                OlapBuilderBaseHierarchy.DEFAULT_ALL_MEMBER_NAME);

        final OlapBuilderMultiLevelHierarchy hier = new OlapBuilderMultiLevelHierarchy(
                attributeName,
                false,
                all,
                singleLevel);
        // The flag is set after construction because no constructor takes it.
        hier.setIsAttributeHierarchy(true);
        // The attribute's tuple dimensionality index is carried over unchanged.
        hier.setTupleDimensionalityIndex(
                attributeDef.getTupleDimensionalityIndex());
        return hier;
    }

    //----------------------------------------------
    // (_) Attribute hierarchy
    //----------------------------------------------

    @Override
    public boolean isAttributeHierarchy() {
        return isAttributeHierarchy;
    }

    private void setIsAttributeHierarchy(boolean set) {
        isAttributeHierarchy = set;
    }

    //----------------------------------------------
    // (_) Getter
    //----------------------------------------------

    @Override
    @Nullable
    public OlapBuilderExcelTimeLineSupport getExcelTimeLineSupport() {
        return excelTimeLineSupport;
    }

    //----------------------------------------------
    // (_) OlapBuilderCommonHierarchy
    //----------------------------------------------

    @Nullable
    @Override
    protected OlapBuilderProperty getOrderMemberProperty(IOlapBuilderHierarchyLevelDef level) {
        return level.getOrderByProperty();
    }

    @Override
    public IOlapBuilderDimensionListener createBuilder(
            OlapBuilderContext context,
            OlapDimension dimension) {
        // Default hierarchies get the default multi-level builder; all others get the no-default
        // variant. Both receive this definition as their model.
        if (isDefault()) {
            return new OlapBuilderDefaultMultiLevelHierarchyBuilder(context, dimension, this);
        } else {
            return new OlapBuilderNoDefaultMultiLevelHierarchyBuilder(context, dimension, this);
        }
    }

    @Override
    public List<OlapBuilderDataColumnRef> getAllFactIndexingColumns() {
        // Returns an immutable empty list when levels is null or empty.
        final List<IOlapBuilderHierarchyLevelDef> levels = getLevels();
        if (levels != null && !levels.isEmpty()) {
            // Columns gather in a CdSetList in reverse level order. For example, with levels [Year
            // with key yearId, Month with no key and name column monthName], Month is visited
            // first and the result is [monthName, yearId].
            final List<OlapBuilderDataColumnRef> columns = new CdSetList<>();
            for (int i = levels.size() - 1; i >= 0; i--) {
                final IOlapBuilderHierarchyLevelDef levelDef = levels.get(i);
                final List<OlapBuilderDataColumnRef> keyColumns = levelDef.getKeyColumnsRef();
                // Key columns take priority. A level's name column is used only when it has no key
                // columns, and a null name column adds nothing.
                if (null != keyColumns && !keyColumns.isEmpty()) {
                    columns.addAll(keyColumns);
                } else {
                    CdCollections.addIfNotNull(columns, levelDef.getNameColumnRef());
                }
            }
            return columns;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean mightBeIndexingByOneLevel() {
        // Always true for this hierarchy type.
        return true;
    }

    @Override
    public boolean orderLevels(List<String> orderedNames) {
        // Reorders the inherited levels field in place by the given names and returns the helper's
        // result.
        return OlapBuilderNamedDefinitionHelper.order(levels, orderedNames);
    }

    @Override
    public boolean withCreateLevel() {
        // Always true; pairs with createEmptyLevel, which supplies a blank level.
        return true;
    }

    @Override
    public IOlapBuilderBaseHierarchyLevelDef createEmptyLevel() {
        // Each call returns a new level made with the no-argument constructor, so it has no name
        // or columns set.
        return new OlapBuilderHierarchyLevel();
    }
}
