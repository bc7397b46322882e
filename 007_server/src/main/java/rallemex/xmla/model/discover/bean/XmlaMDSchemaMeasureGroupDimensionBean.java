package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroupDimension;
import rallemex.xmla.model.types.XmlaPropertyCardinality;

import org.jetbrains.annotations.Nullable;

/**
 * One row linking a measure group to a dimension in the MDSCHEMA_MEASUREGROUP_DIMENSIONS rowset.
 * Every field is final and is returned as passed.
 */
public class XmlaMDSchemaMeasureGroupDimensionBean implements IXmlaMDSchemaMeasureGroupDimension {
    private final String catalogName;
    private final String cubeName;
    private final String measureGroupName;
    /**
     * Cardinality here is an XmlaPropertyCardinality enum for each side of the link. This is not
     * the int count used by the dimension bean.
     */
    private final XmlaPropertyCardinality measureGroupCardinality;
    private final String dimensionUniqueName;
    private final XmlaPropertyCardinality dimensionCardinality;
    /**
     * Both flags are stored as passed. Visibility is not derived from any other field here.
     */
    private final boolean dimensionVisible;
    private final boolean dimensionFactDimension;
    /**
     * The only field marked nullable. The other references are not checked either.
     */
    @Nullable
    private final String dimensionPath;
    private final String dimensionGranularity;

    public XmlaMDSchemaMeasureGroupDimensionBean(String catalogName,
                                                 String cubeName,
                                                 String measureGroupName,
                                                 XmlaPropertyCardinality measureGroupCardinality,
                                                 String dimensionUniqueName,
                                                 XmlaPropertyCardinality dimensionCardinality,
                                                 boolean dimensionVisible,
                                                 boolean dimensionFactDimension,
                                                 @Nullable String dimensionPath,
                                                 String dimensionGranularity) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
        this.measureGroupCardinality = measureGroupCardinality;
        this.dimensionUniqueName = dimensionUniqueName;
        this.dimensionCardinality = dimensionCardinality;
        this.dimensionVisible = dimensionVisible;
        this.dimensionFactDimension = dimensionFactDimension;
        this.dimensionPath = dimensionPath;
        this.dimensionGranularity = dimensionGranularity;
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
    public String getMeasureGroupName() {
        return measureGroupName;
    }

    @Override
    @Nullable
    public XmlaPropertyCardinality getMeasureGroupCardinality() {
        return measureGroupCardinality;
    }

    @Override
    @Nullable
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    @Override
    @Nullable
    public XmlaPropertyCardinality getDimensionCardinality() {
        return dimensionCardinality;
    }

    @Override
    public boolean isDimensionVisible() {
        return dimensionVisible;
    }

    @Override
    public boolean isDimensionFactDimension() {
        return dimensionFactDimension;
    }

    @Override
    @Nullable
    public String getDimensionPath() {
        return dimensionPath;
    }

    @Override
    @Nullable
    public String getDimensionGranularity() {
        return dimensionGranularity;
    }
}
