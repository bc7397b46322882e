package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyLevelDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumnRef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderProperty;
import rallemex.dorvefen.enums.OlapFactHierarchyAggregationType;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * Hierarchy whose levels are generated from the data (e.g. parent-child): one members ordering for
 * all of them, a pattern naming the levels and the way facts aggregate on ancestors.
 */
public abstract class OlapBuilderCommonExHierarchy extends OlapBuilderCommonHierarchy {
    public static final CdProperty LEVEL_NAME_PATTERN = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "levelNamePattern");
    public static final CdProperty ORDER_MEMBERS_BY_TYPE = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "orderMembersByType");
    public static final CdProperty ORDER_KIND = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "orderKind");
    public static final CdProperty ORDER_MEMBERS_COLUMN = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "orderMembersColumnRef");
    public static final CdProperty FACT_AGGREGATION_TYPE = new CdReadWriteProperty(OlapBuilderCommonExHierarchy.class, "factAggregationType");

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

    /**
     * Not saved; resolved from orderMembersColumnRef.
     */
    @XmlTransient
    @Nullable
    private IOlapBuilderDataColumnDef orderMembersColumn;

    protected OlapBuilderCommonExHierarchy() {
    }

    protected OlapBuilderCommonExHierarchy(String name, boolean isDefault, IOlapBuilderHierarchyLevelDef... levels) {
        super(name, isDefault, levels);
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
        // The stored column is kept while another order type is set, so switching back to
        // BY_COLUMN brings it back.
        return getOrderMembersByType() == OlapMemberOrderByType.BY_COLUMN ? orderMembersColumn : null;
    }

    public void setOrderMembersColumn(@Nullable IOlapBuilderDataColumnDef orderMembersColumn) {
        this.orderMembersColumn = orderMembersColumn;
        // The reference is kept in step so the column is saved with the hierarchy.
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
        // True when unset as well, since unset reads as MEMBER_AND_DESCENDANTS.
        return getFactAggregationType() == OlapFactHierarchyAggregationType.MEMBER_AND_DESCENDANTS;
    }

    @Override
    @Nullable
    protected OlapBuilderProperty getOrderMemberProperty(IOlapBuilderHierarchyLevelDef level) {
        IOlapBuilderDataColumnDef column = getOrderMembersColumn();
        // Every level gets the same property under one fixed name; the level argument is not used.
        return column == null ? null : new OlapBuilderProperty("IcMemberRanking", column);
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        // The levels are resolved first.
        super.solveReference(referenceSolver, dataView);
        // Resolved whatever the order type is. Without a reference, any column already set is
        // kept.
        if (orderMembersColumnRef != null) {
            orderMembersColumn = referenceSolver.getColumn(dataView, orderMembersColumnRef);
        }
    }
}
