package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Reference (by name) to a column of a table or view, as persisted in the schema; resolved into
 * the column itself by the reference solver.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "columnRef")
public class OlapBuilderDataColumnRef {

    @XmlAttribute(required = true)
    private String name;

    public OlapBuilderDataColumnRef() {
    }

    public OlapBuilderDataColumnRef(String name) {
        this.name = name;
    }

    /**
     * A null column gives a null reference, not a reference with a null name.
     */
    @Nullable
    public static OlapBuilderDataColumnRef asRef(@Nullable IOlapBuilderDataColumnDef column) {
        return column == null ? null : new OlapBuilderDataColumnRef(column.getName());
    }

    /**
     * Never returns null. A null list gives an empty list, and a null column in the list gives a
     * null entry.
     */
    public static List<OlapBuilderDataColumnRef> asRef(@Nullable List<IOlapBuilderDataColumnDef> columns) {
        List<OlapBuilderDataColumnRef> refs = new ArrayList<>();
        if (columns != null) {
            for (IOlapBuilderDataColumnDef column : columns) {
                refs.add(asRef(column));
            }
        }
        return refs;
    }

    public String getName() {
        return name;
    }

    /**
     * Two references are equal when their names are equal, including when both names are null.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof OlapBuilderDataColumnRef other && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
