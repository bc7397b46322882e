package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaDimension;
import rallemex.xmla.model.types.XmlaDimensionType;

import org.jetbrains.annotations.Nullable;

/**
 * One dimension row of the MDSCHEMA_DIMENSIONS rowset. Every field is final and is returned
 * exactly as the constructor received it.
 */
public class XmlaMDSchemaDimensionBean implements IXmlaMDSchemaDimension {
    private final String catalogName;
    private final String cubeName;
    private final String dimensionName;
    private final String dimensionUniqueName;
    @Nullable
    private final String dimensionCaption;
    /**
     * The ordinal and the cardinality are stored as passed. They are not checked for range or
     * uniqueness, and they are not computed here.
     */
    private final int dimensionOrdinal;
    private final int dimensionCardinality;
    private final String defaultHierarchy;
    private final XmlaDimensionType dimensionType;

    /**
     * No argument is validated. Only the caption is marked nullable, but the getters return
     * whatever was passed in, null included.
     */
    public XmlaMDSchemaDimensionBean(String catalogName,
                                     String cubeName,
                                     String dimensionName,
                                     String dimensionUniqueName,
                                     @Nullable String dimensionCaption,
                                     int dimensionOrdinal,
                                     int dimensionCardinality,
                                     String defaultHierarchy,
                                     XmlaDimensionType dimensionType) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionName = dimensionName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.dimensionCaption = dimensionCaption;
        this.dimensionOrdinal = dimensionOrdinal;
        this.dimensionCardinality = dimensionCardinality;
        this.defaultHierarchy = defaultHierarchy;
        this.dimensionType = dimensionType;
    }

    @Override
    @Nullable
    public String getCatalogName() {
        return catalogName;
    }

    @Override
    @Nullable
    public String getCubeName() {
        return cubeName;
    }

    @Override
    @Nullable
    public String getDimensionName() {
        return dimensionName;
    }

    @Override
    @Nullable
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    @Override
    @Nullable
    public String getDimensionCaption() {
        return dimensionCaption;
    }

    @Override
    public int getDimensionOrdinal() {
        return dimensionOrdinal;
    }

    @Override
    @Nullable
    public XmlaDimensionType getDimensionType() {
        return dimensionType;
    }

    @Override
    public int getDimensionCardinality() {
        return dimensionCardinality;
    }

    @Override
    @Nullable
    public String getDefaultHierarchy() {
        return defaultHierarchy;
    }
}
