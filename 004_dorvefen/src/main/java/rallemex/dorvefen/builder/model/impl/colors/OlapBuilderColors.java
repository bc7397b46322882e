package rallemex.dorvefen.builder.model.impl.colors;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.builder.common.OlapBuilderTabularDataXmlIdentifier;
import rallemex.dorvefen.builder.model.def.IOlapBuilderColorsDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.validation.OlapBuilderColorsValidator;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import org.jetbrains.annotations.Nullable;

/**
 * The colors of the members of a schema, read from a table: columns "color" and "name", and
 * optionally "level", "hierarchy", "dimension" and "uniqueName" to narrow the members matched.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "colors")
public class OlapBuilderColors implements IOlapBuilderColorsDef {
    public static final CdProperty ENABLED = new CdReadWriteProperty(OlapBuilderColors.class, "enabled");
    /**
     * The reported type is the table identifier type rather than the String type of the field.
     */
    public static final CdProperty DATA_VIEW = new CdReadWriteProperty(OlapBuilderColors.class, "dataTableId") {
        @Override
        public Class<?> getType() {
            return OlapBuilderTabularDataXmlIdentifier.class;
        }
    };

    @XmlAttribute(name = "enabled")
    private boolean enabled;
    @XmlAttribute(name = "dataTableId")
    @Nullable
    private String dataTableId;

    /**
     * This field is not written to XML. It stays null until solveReference finds the table.
     */
    @XmlTransient
    @Nullable
    private IOlapBuilderTabularDataDef dataTable;

    public OlapBuilderColors() {
    }

    public OlapBuilderColors(boolean enabled) {
        this.enabled = enabled;
    }

    public OlapBuilderColors(boolean enabled, String dataTableId) {
        this.enabled = enabled;
        this.dataTableId = dataTableId;
    }

    @Override
    public boolean isActivated() {
        // Being enabled is not enough: a non-empty table id and a resolved table are also needed.
        return enabled && CdStringUtils.isNotEmpty(dataTableId) && dataTable != null;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    @Nullable
    public String getDataTableId() {
        return dataTableId;
    }

    @Override
    @Nullable
    public IOlapBuilderTabularDataDef getDataView() {
        return dataTable;
    }

    @Override
    public void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView) {
        // When colors are disabled or no id is set, dataTable keeps its previous value. The
        // dataView argument is not used.
        if (enabled && CdStringUtils.isNotEmpty(dataTableId)) {
            dataTable = referenceSolver.getTabularData(dataTableId);
        }
    }

    @Override
    public OlapBuilderColorsValidator getValidator() {
        return new OlapBuilderColorsValidator();
    }

    @Override
    public String getContextVisualId() {
        return "Colors";
    }

    @Override
    public String getName() {
        return "Colors";
    }
}
