package rallemex.dorvefen.builder.model.impl;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.def.IOlapBuilderAttributeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPropertyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * A member property: its name and the column of the dimension table giving its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "property")
public class OlapBuilderProperty implements IOlapBuilderPropertyDef {
    /**
     * The name is that of the field read and written by the property framework.
     */
    public static final CdProperty NAME = new CdReadWriteProperty(OlapBuilderProperty.class, "name");
    /**
     * This property targets the XML reference field, not the resolved column, so edits change what
     * is written to the file.
     */
    public static final CdProperty COLUMN = new CdReadWriteProperty(OlapBuilderProperty.class, "columnRef");

    @XmlAttribute(required = true)
    private String name;
    @XmlElement(name = "column", required = true)
    private OlapBuilderDataColumnRef columnRef;

    /**
     * This field is not written to XML, so it stays null after unmarshalling until solveReference
     * is called.
     */
    @XmlTransient
    private IOlapBuilderDataColumnDef column;

    public OlapBuilderProperty() {
    }

    public OlapBuilderProperty(String name, IOlapBuilderDataColumnDef column) {
        this.name = name;
        this.column = column;
        // Both the resolved column and its reference are kept, so a property built in code is
        // usable at once and can still be written out.
        this.columnRef = OlapBuilderDataColumnRef.asRef(column);
    }

    /**
     * The property giving the attribute's value (its column) to the members of the level.
     */
    public OlapBuilderProperty(IOlapBuilderAttributeDef attribute) {
        // The property takes the attribute's name, so the two share one name.
        this(attribute.getName(), attribute.getAttributeColumn());
    }

    public static OlapBuilderProperty createProperty(String name, IOlapBuilderDataColumnDef column) {
        return new OlapBuilderProperty(name, column);
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public IOlapBuilderDataColumnDef getPropertyColumn() {
        // This is null for a property read from XML whose reference has not been solved yet.
        return column;
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dataView) {
        // The column is looked up again from columnRef on every call, replacing whatever column
        // was set before.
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
