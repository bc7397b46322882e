package rallemex.dorvefen.builder.model.impl.dimension;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderHierarchyDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Dimension whose members are read from one table (or view) of the schema, referenced by id.
 */
public abstract class OlapBuilderTabularDataBasedDimension<T extends IOlapBuilderHierarchyDef> extends OlapBuilderBaseExDimension<T> {
    /**
     * Stored under the id attribute, but reports its type as OlapBuilderTabularDataXmlIdentifier
     * rather than String.
     */
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderTabularDataBasedDimension.class, "dataTableId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };

    @XmlAttribute(name = "dataTableId", required = true)
    private String dataTableId;

    /**
     * Not saved; only the id is. solveReference restores it.
     */
    @XmlTransient
    @Nullable
    private IOlapBuilderTabularDataDef dataView;

    protected OlapBuilderTabularDataBasedDimension() {
    }

    protected OlapBuilderTabularDataBasedDimension(String name, String id) {
        super(name, id);
    }

    @Override
    public String getDataTableId() {
        return dataTableId;
    }

    public void setDataTableId(String dataTableId) {
        this.dataTableId = dataTableId;
    }

    @Override
    public IOlapBuilderTabularDataDef getDataView() {
        return dataView;
    }

    /**
     * Keeps the id in step with the view. A null view fails on getId.
     */
    public void setDataView(IOlapBuilderTabularDataDef dataView) {
        this.dataView = dataView;
        this.dataTableId = dataView.getId();
    }

    @Override
    @Nullable
    public IOlapBuilderTabularDataDef getDataView(Map<String, IOlapBuilderDataTableDef> tables) {
        // Null when the map has no table under that id.
        return tables.get(dataTableId);
    }

    /**
     * The table is resolved from its id, and the hierarchies on that table's columns.
     */
    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {
        // The own table is resolved from the id and handed to the hierarchies; the dataView
        // argument is ignored.
        this.dataView = referenceSolver.getTabularData(dataTableId);
        super.solveReference(referenceSolver, this.dataView);
    }
}
