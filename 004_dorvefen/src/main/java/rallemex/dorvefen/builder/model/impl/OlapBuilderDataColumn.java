package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderDataColumnValidator;
import rallemex.dorvefen.builder.type.OlapBuilderColumnDecorationType;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A column of a data table as persisted in the schema: name, input type, type name given by the
 * data source, selection, array decoration and an optional value replacing nulls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "column")
public class OlapBuilderDataColumn implements IOlapBuilderDataColumnDef {

    /**
     * Stands for "no column" (e.g. a level whose column is not chosen yet).
     */
    public static final OlapBuilderDataColumn EMPTY = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, "", "");

    /**
     * These are the persisted attributes. index stays -1 unless it is set (see
     * createStringColumns).
     */
    @XmlAttribute(required = true)
    private String name;
    @XmlAttribute(required = true)
    private OlapBuilderInputType type;
    @XmlAttribute(required = false)
    private String tableType;
    @XmlAttribute(required = false)
    private boolean selected = true;
    @XmlAttribute(required = false)
    @Nullable
    private OlapBuilderColumnDecorationType decorationType;
    @XmlAttribute(required = false)
    @Nullable
    private String nullObjectAsString;
    @XmlAttribute(required = false)
    private int index = -1;

    public OlapBuilderDataColumn() {
    }

    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name) {
        this.type = type;
        this.tableType = tableType;
        this.name = name;
    }

    /**
     * Columns built this way are always selected.
     */
    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name, boolean isArray) {
        this(type, tableType, name, true, isArray);
    }

    /**
     * Only the ARRAY decoration can be set here; a false isArray leaves the decoration null.
     */
    public OlapBuilderDataColumn(OlapBuilderInputType type, String tableType, String name, boolean selected, boolean isArray) {
        this(type, tableType, name);
        this.selected = selected;
        if (isArray) {
            setIsArray();
        }
    }

    public static OlapBuilderDataColumn createDoubleColumn(String name) {
        return new OlapBuilderDataColumn(OlapBuilderInputType.DOUBLE, OlapBuilderInputType.DOUBLE.getName(), name);
    }

    /**
     * STRING columns of the given names, indexed in the given order.
     */
    public static List<IOlapBuilderDataColumnDef> createStringColumns(String... names) {
        // Each column is indexed by its position in the arguments; e.g. ("a", "b") gives a at
        // index 0 and b at index 1.
        List<IOlapBuilderDataColumnDef> columns = new ArrayList<>(names.length);
        for (int ii = 0; ii < names.length; ii++) {
            OlapBuilderDataColumn column = new OlapBuilderDataColumn(OlapBuilderInputType.STRING, OlapBuilderInputType.STRING.getName(), names[ii]);
            column.setIndex(ii);
            columns.add(column);
        }
        return columns;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public OlapBuilderInputType getType() {
        return type;
    }

    public void setType(OlapBuilderInputType type) {
        this.type = type;
    }

    @Override
    public String getTableType() {
        return tableType;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * A null decoration means the column is not an array.
     */
    @Override
    public boolean isArray() {
        return decorationType == OlapBuilderColumnDecorationType.ARRAY;
    }

    public void setIsArray() {
        this.decorationType = OlapBuilderColumnDecorationType.ARRAY;
    }

    @Override
    @Nullable
    public OlapBuilderColumnDecorationType getDecorationType() {
        return decorationType;
    }

    /**
     * Converted on each call, so a value that does not fit the type fails with a conversion error.
     */
    @Override
    @Nullable
    public Comparable getNullObject() {
        return nullObjectAsString == null ? null : type.toJavaNativeValue(name, nullObjectAsString);
    }

    /**
     * The copy takes the new name and keeps selection, decoration and null value. Its index stays
     * -1.
     */
    @Override
    public IOlapBuilderDataColumnDef duplicateForView(String newName) {
        OlapBuilderDataColumn column = new OlapBuilderDataColumn(type, tableType, newName);
        column.selected = selected;
        column.decorationType = decorationType;
        column.nullObjectAsString = nullObjectAsString;
        return column;
    }

    /**
     * A new validator is built on each call.
     */
    @Override
    public OlapBuilderDataColumnValidator getValidator() {
        return new OlapBuilderDataColumnValidator();
    }

    @Override
    public String getContextVisualId() {
        return name;
    }

    /**
     * Equal columns share name, type and index. The hash leaves index out, which still agrees with
     * equals, because equal columns always have equal names and types.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OlapBuilderDataColumn other)) {
            return false;
        }
        return Objects.equals(name, other.name) && type == other.type && index == other.index;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type);
    }

    @Override
    public String toString() {
        return name + " <" + type + ">";
    }
}
