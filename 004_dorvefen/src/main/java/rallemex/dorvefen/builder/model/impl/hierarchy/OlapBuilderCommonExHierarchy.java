package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.enums.OlapFactHierarchyAggregationType;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Hierarchy made of levels (defined, or generated as for parent-child hierarchies), with an
 * optional All level, members ordering and the way facts aggregate on ancestors.
 */
public abstract class OlapBuilderCommonExHierarchy extends OlapBuilderBaseHierarchy {
    public static final CdProperty LEVELS = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "levels");
    public static final CdProperty ALL_LEVEL_NAME = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "allLevelName");
    public static final CdProperty ALL_MEMBER_NAME = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "allMemberName");
    public static final CdProperty LEVEL_NAME_PATTERN = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "levelNamePattern");
    public static final CdProperty ORDER_MEMBERS_BY_TYPE = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "orderMembersByType");
    public static final CdProperty ORDER_KIND = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "orderKind");
    public static final CdProperty ORDER_MEMBERS_COLUMN = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "orderMembersColumnRef");
    public static final CdProperty FACT_AGGREGATION_TYPE = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "factAggregationType");

    @XmlElementRefs(@XmlElementRef(type = OlapBuilderHierarchyLevel.class))
    protected List<IOlapBuilderHierarchyLevelDef> levels = new ArrayList<>();

    @XmlAttribute
    @Nullable
    private String allLevelName;
    @XmlAttribute
    @Nullable
    private String allMemberName;
    @XmlAttribute
    @Nullable
    private String levelNamePattern;
    @XmlElement(name = "orderType")
    @Nullable
    private OlapMemberOrderByType orderMembersByType;
    @XmlElement(name = "orderKind")
    @Nullable
    private OlapMemberOrderKind orderKind;
    @XmlElement(name = "orderColumn")
    @Nullable
    private OlapBuilderDataColumnRef orderMembersColumnRef;
    @XmlAttribute
    @Nullable
    private OlapFactHierarchyAggregationType factAggregationType;

    @XmlTransient
    @Nullable
    private IOlapBuilderDataColumnDef orderMembersColumn;

    protected OlapBuilderCommonExHierarchy() {
    }

    protected OlapBuilderCommonExHierarchy(String name, boolean isDefault, IOlapBuilderHierarchyLevelDef... levels) {
        this(name, isDefault, levels != null ? Arrays.asList(levels) : null);
    }

    protected OlapBuilderCommonExHierarchy(String name, boolean isDefault, @Nullable List<IOlapBuilderHierarchyLevelDef> levels) {
        super(null, name, isDefault, null);
        if (levels != null) {
            this.levels.addAll(levels);
        }
    }

    @Override
    public List<IOlapBuilderHierarchyLevelDef> getLevels() {
        return levels;
    }

    public void addLevel(IOlapBuilderHierarchyLevelDef level) {
        levels.add(level);
    }

    public boolean removeLevel(IOlapBuilderHierarchyLevelDef level) {
        return levels.remove(level);
    }

    @Override
    public boolean hasAll() {
        return allMemberName != null;
    }

    @Override
    @Nullable
    public String getAllLevelName() {
        return allLevelName;
    }

    @Override
    @Nullable
    public String getAllMemberName() {
        return allMemberName;
    }

    protected void setAllLevel(@Nullable String allLevelName, @Nullable String allMemberName) {
        this.allLevelName = allLevelName;
        this.allMemberName = allMemberName;
    }

    /**
     * For hierarchies generated from the columns of a table (dynamic hierarchies).
     */
    public void setAllMemberNameForDynHier(String allMemberName) {
        this.allMemberName = allMemberName;
    }

    @Nullable
    public String getLevelNamePattern() {
        return levelNamePattern;
    }

    public void setLevelNamePattern(@Nullable String levelNamePattern) {
        this.levelNamePattern = levelNamePattern;
    }

    public OlapMemberOrderByType getOrderMembersByType() {
        return orderMembersByType == null ? OlapMemberOrderByType.NONE : orderMembersByType;
    }

    public void setOrderMembersByType(OlapMemberOrderByType orderMembersByType) {
        this.orderMembersByType = orderMembersByType;
    }

    @Nullable
    public OlapMemberOrderKind getOrderKind() {
        return orderKind;
    }

    public void setOrderKind(OlapMemberOrderKind orderKind) {
        this.orderKind = orderKind;
    }

    /**
     * The column members are ordered by; only used when ordering BY_COLUMN.
     */
    @Nullable
    public IOlapBuilderDataColumnDef getOrderMembersColumn() {
        return getOrderMembersByType() == OlapMemberOrderByType.BY_COLUMN ? orderMembersColumn : null;
    }

    public void setOrderMembersColumn(@Nullable IOlapBuilderDataColumnDef orderMembersColumn) {
        this.orderMembersColumn = orderMembersColumn;
        this.orderMembersColumnRef = OlapBuilderDataColumnRef.asRef(orderMembersColumn);
    }

    public OlapFactHierarchyAggregationType getFactAggregationType() {
        return factAggregationType == null ? OlapFactHierarchyAggregationType.MEMBER_AND_DESCENDANTS : factAggregationType;
    }

    public void setFactAggregationType(OlapFactHierarchyAggregationType factAggregationType) {
        this.factAggregationType = factAggregationType;
    }

    @Override
    public boolean aggrFactOnAncestor() {
        return getFactAggregationType() == OlapFactHierarchyAggregationType.MEMBER_AND_DESCENDANTS;
    }

    @Override
    public boolean mightBeIndexingByOneLevel() {
        return false;
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        super.solveReference(referenceSolver, dataView);
        for (IOlapBuilderHierarchyLevelDef level : levels) {
            level.solveReference(referenceSolver, dataView);
        }
        if (orderMembersColumnRef != null) {
            orderMembersColumn = referenceSolver.getColumn(dataView, orderMembersColumnRef);
        }
    }
}
