package rallemex.dorvefen.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;
import rallemex.dorvefen.enums.OlapMemberOrderByType;
import rallemex.dorvefen.enums.OlapMemberOrderKind;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * A level attribute: a column of the dimension table giving both a member property and a one
 * level (attribute) hierarchy of the dimension.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "attribute")
public class OlapBuilderAttribute implements IOlapBuilderAttributeDef {
    /**
     * Each descriptor names the field it describes; COLUMN names columnRef, not the resolved
     * column.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderAttribute.class, "name");
    public static final CdProperty COLUMN = new CdReadWriteProperty(OlapBuilderAttribute.class, "columnRef");
    public static final CdProperty NAME_IF_NULL = new CdReadWriteProperty(OlapBuilderAttribute.class, "nameIfNull");
    public static final CdProperty ORDER_MEMBERS_BY_TYPE = new CdReadWriteProperty(OlapBuilderAttribute.class, "orderMembersByType");
    public static final CdProperty ORDER_KIND = new CdReadWriteProperty(OlapBuilderAttribute.class, "orderKind");

    @XmlAttribute(required = true)
    private String name;
    @XmlElement(name = "column", required = true)
    private OlapBuilderDataColumnRef columnRef;
    @XmlAttribute
    @Nullable
    private String nameIfNull;
    @XmlElement(name = "orderType")
    @Nullable
    private OlapMemberOrderByType orderMembersByType;
    @XmlElement(name = "orderKind")
    @Nullable
    private OlapMemberOrderKind orderKind;

    /**
     * Resolved from columnRef by solveReference and not persisted, so it stays null after loading
     * until the references are solved.
     */
    @XmlTransient
    private IOlapBuilderDataColumnDef column;
    /**
     * Stays -1 until an index is given through setTupleDimensionalityIndex.
     */
    @XmlTransient
    private int tupleDimensionalityIndex = -1;

    public OlapBuilderAttribute() {
    }

    /**
     * Keeps both the resolved column and a by-name reference to it, so the attribute can be
     * persisted without solving references first. A null column gives a null reference.
     */
    public OlapBuilderAttribute(String name, IOlapBuilderDataColumnDef column) {
        this.name = name;
        this.column = column;
        this.columnRef = OlapBuilderDataColumnRef.asRef(column);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IOlapBuilderDataColumnDef getAttributeColumn() {
        return column;
    }

    @Override
    @Nullable
    public String getNameIfNull() {
        return nameIfNull;
    }

    public void setNameIfNull(@Nullable String nameIfNull) {
        this.nameIfNull = nameIfNull;
    }

    @Override
    @Nullable
    public OlapMemberOrderKind getOrderKind() {
        return orderKind;
    }

    public void setOrderKind(@Nullable OlapMemberOrderKind orderKind) {
        this.orderKind = orderKind;
    }

    /**
     * When no order type is stored, members are ordered by name. The field itself stays null, so
     * the element is still left out when persisting.
     */
    @Override
    public OlapMemberOrderByType getOrderMembersByType() {
        return orderMembersByType == null ? OlapMemberOrderByType.BY_NAME : orderMembersByType;
    }

    public void setOrderMembersByType(@Nullable OlapMemberOrderByType orderMembersByType) {
        this.orderMembersByType = orderMembersByType;
    }

    @Override
    public int getTupleDimensionalityIndex() {
        return tupleDimensionalityIndex;
    }

    @Override
    public void setTupleDimensionalityIndex(int tupleDimensionalityIndex) {
        this.tupleDimensionalityIndex = tupleDimensionalityIndex;
    }

    /**
     * Replaces the resolved column with the one that columnRef names in the given data view.
     */
    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        column = referenceSolver.getColumn(dataView, columnRef);
    }

    @Override
    public OlapBuilderValidator getValidator() {
        return OlapBuilderValidator.NOP;
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
