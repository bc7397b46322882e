package rallemex.dorvefen.builder.model.impl;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.model.builders.bridge.OlapBridgeDef;
import rallemex.dorvefen.builder.model.builders.bridge.OlapSingleBridgeDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderDataViewLinksType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Link of facts to a dimension as persisted in the schema: the columns of the dimension table
 * (from) and of the fact table (to), the linked levels, and the optional bridge tables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dataViewLinks")
public class OlapBuilderDataViewLinks implements IOlapBuilderDataViewLinksDef {

    /**
     * Null for links stored without a type. getType reads such links as LAST_LEVEL, and isOldType
     * tells them apart.
     */
    @XmlAttribute
    @Nullable
    private OlapBuilderDataViewLinksType type;
    @XmlElement(name = "from")
    private List<OlapBuilderDataColumnRef> fromColumnsRef = new ArrayList<>();
    @XmlElement(name = "to")
    private List<OlapBuilderDataColumnRef> toColumnsRef = new ArrayList<>();
    @XmlElement(name = "fromLevel")
    @Nullable
    private List<String> fromLevelNames;
    @XmlElement(name = "bridge")
    @Nullable
    private List<OlapSingleBridgeDef> bridges;
    /**
     * When both a lookup table id and bridges are given, the lookup table is used (see
     * buildBridge).
     */
    @XmlAttribute
    @Nullable
    private String lookupTableId;
    @XmlElement(name = "lookupFrom")
    @Nullable
    private OlapBuilderDataColumnRef lookupFromRef;
    @XmlElement(name = "lookupTo")
    @Nullable
    private OlapBuilderDataColumnRef lookupToRef;

    /**
     * These are filled only by the constructors or by solveReference. After loading, they stay
     * empty until the references are solved.
     */
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> fromColumns = new ArrayList<>();
    @XmlTransient
    private List<IOlapBuilderDataColumnDef> toColumns = new ArrayList<>();
    @XmlTransient
    @Nullable
    private IOlapBuilderDataColumnDef lookupFrom;
    @XmlTransient
    @Nullable
    private IOlapBuilderDataColumnDef lookupTo;

    public OlapBuilderDataViewLinks() {
    }

    /**
     * Links the key column of the dimension table to the column of the fact table.
     */
    public OlapBuilderDataViewLinks(IOlapBuilderDataColumnDef fromColumn, IOlapBuilderDataColumnDef toColumn) {
        // No type is given, so the link counts as old and is read as LAST_LEVEL.
        this(null, Arrays.asList(fromColumn), Arrays.asList(toColumn));
    }

    /**
     * The column lists are copied, and name references to them are stored, so the link can be
     * persisted without solving references.
     */
    public OlapBuilderDataViewLinks(@Nullable OlapBuilderDataViewLinksType type, List<IOlapBuilderDataColumnDef> fromColumns,
                                    List<IOlapBuilderDataColumnDef> toColumns) {
        this.type = type;
        this.fromColumns = new ArrayList<>(fromColumns);
        this.toColumns = new ArrayList<>(toColumns);
        this.fromColumnsRef = OlapBuilderDataColumnRef.asRef(this.fromColumns);
        this.toColumnsRef = OlapBuilderDataColumnRef.asRef(this.toColumns);
    }

    @Override
    public boolean isOldType() {
        return type == null;
    }

    /**
     * Old links are linked on the key of a level of the dimension (the last one in general).
     */
    @Override
    public OlapBuilderDataViewLinksType getType() {
        return type == null ? OlapBuilderDataViewLinksType.LAST_LEVEL : type;
    }

    @Override
    @Nullable
    public List<String> getFromLevelNames() {
        return fromLevelNames;
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getFromColumns() {
        return fromColumns;
    }

    @Override
    public List<IOlapBuilderDataColumnDef> getToColumns() {
        return toColumns;
    }

    /**
     * The dimension columns when given, else the fact columns (whose values are the keys).
     */
    @Override
    public List<IOlapBuilderDataColumnDef> getDimensionBindingColumn() {
        return fromColumns.isEmpty() ? toColumns : fromColumns;
    }

    public void setBridges(@Nullable List<OlapSingleBridgeDef> bridges) {
        this.bridges = bridges;
    }

    @Override
    public boolean isBridge() {
        // An empty bridges list counts as no bridge.
        return lookupTableId != null || (bridges != null && !bridges.isEmpty());
    }

    @Override
    @Nullable
    public OlapBridgeDef buildBridge() {
        // The lookup table takes precedence over the bridges list.
        if (lookupTableId != null) {
            return new OlapBridgeDef(lookupTableId, lookupFrom, lookupTo);
        }
        if (bridges != null && !bridges.isEmpty()) {
            return new OlapBridgeDef(bridges);
        }
        return null;
    }

    /**
     * The lookup columns are resolved only when a lookup table id is set. Each bridge solves its
     * own references.
     */
    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, IOlapBuilderTabularDataDef dimensionDataView, IOlapBuilderTabularDataDef factsDataView) {
        fromColumns = referenceSolver.getColumns(dimensionDataView, fromColumnsRef);
        toColumns = referenceSolver.getColumns(factsDataView, toColumnsRef);
        if (bridges != null) {
            for (OlapSingleBridgeDef bridge : bridges) {
                bridge.solveReference(referenceSolver);
            }
        }
        if (lookupTableId != null) {
            IOlapBuilderTabularDataDef lookupTable = referenceSolver.getTabularData(lookupTableId);
            lookupFrom = referenceSolver.getColumn(lookupTable, lookupFromRef);
            lookupTo = referenceSolver.getColumn(lookupTable, lookupToRef);
        }
    }
}
