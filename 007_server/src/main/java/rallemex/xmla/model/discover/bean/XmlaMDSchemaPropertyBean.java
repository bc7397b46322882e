package rallemex.xmla.model.discover.bean;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.discover.IXmlaMDSchemaProperty;
import rallemex.xmla.model.types.XmlaPropertyCardinality;
import rallemex.xmla.model.types.XmlaPropertyOrigin;
import rallemex.xmla.model.types.XmlaPropertyType;

import org.jetbrains.annotations.Nullable;

/**
 * One row of the MDSCHEMA_PROPERTIES rowset. The cube, dimension, hierarchy and level names may
 * each be null. Every field is final.
 */
public class XmlaMDSchemaPropertyBean implements IXmlaMDSchemaProperty {
    private final String catalogName;
    @Nullable
    private final String cubeName;
    @Nullable
    private final String dimensionUniqueName;
    @Nullable
    private final String hierarchyUniqueName;
    @Nullable
    private final String levelUniqueName;
    private final XmlaPropertyType propertyType;
    private final String propertyName;
    /**
     * Kept as the enum but exposed only as its number through getDataType.
     */
    private final CdXmlaSchemaType dataType;
    @Nullable
    private final XmlaPropertyOrigin propertyOrigin;
    @Nullable
    private final String propertyAttributeHierarchyName;
    @Nullable
    private final XmlaPropertyCardinality propertyCardinality;
    private final boolean propertyVisible;

    public XmlaMDSchemaPropertyBean(String catalogName,
                                    @Nullable String cubeName,
                                    @Nullable String dimensionUniqueName,
                                    @Nullable String hierarchyUniqueName,
                                    @Nullable String levelUniqueName,
                                    XmlaPropertyType propertyType,
                                    String propertyName,
                                    CdXmlaSchemaType dataType,
                                    @Nullable XmlaPropertyOrigin propertyOrigin,
                                    @Nullable String propertyAttributeHierarchyName,
                                    @Nullable XmlaPropertyCardinality propertyCardinality,
                                    boolean propertyVisible) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.hierarchyUniqueName = hierarchyUniqueName;
        this.levelUniqueName = levelUniqueName;
        this.propertyType = propertyType;
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.propertyOrigin = propertyOrigin;
        this.propertyAttributeHierarchyName = propertyAttributeHierarchyName;
        this.propertyCardinality = propertyCardinality;
        this.propertyVisible = propertyVisible;
    }

    /**
     * A property with no origin, attribute hierarchy nor cardinality, e.g. a cell property.
     */
    public XmlaMDSchemaPropertyBean(String catalogName, @Nullable String cubeName, @Nullable String dimensionUniqueName,
                                    @Nullable String hierarchyUniqueName, @Nullable String levelUniqueName,
                                    XmlaPropertyType propertyType, String propertyName, CdXmlaSchemaType dataType) {
        // Sets origin, attribute hierarchy name and cardinality to null, and visibility to true.
        this(catalogName, cubeName, dimensionUniqueName, hierarchyUniqueName, levelUniqueName, propertyType, propertyName,
             dataType, null, null, null, true);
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
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    @Override
    @Nullable
    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    @Override
    @Nullable
    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    @Override
    @Nullable
    public XmlaPropertyType getPropertyType() {
        return propertyType;
    }

    @Override
    @Nullable
    public String getPropertyName() {
        return propertyName;
    }

    /**
     * There is no separate caption field. The caption is always the property name.
     */
    @Override
    @Nullable
    public String getPropertyCaption() {
        return propertyName;
    }

    /**
     * Returns getValue() of the enum. A null dataType is accepted by the constructor but throws
     * NullPointerException here.
     */
    @Override
    public int getDataType() {
        return dataType.getValue();
    }

    /**
     * Null for every instance built with the short constructor.
     */
    @Override
    @Nullable
    public XmlaPropertyOrigin getPropertyOrigin() {
        return propertyOrigin;
    }

    @Override
    @Nullable
    public String getPropertyAttributeHierarchyName() {
        return propertyAttributeHierarchyName;
    }

    @Override
    @Nullable
    public XmlaPropertyCardinality getPropertyCardinality() {
        return propertyCardinality;
    }

    @Override
    public boolean isPropertyVisible() {
        return propertyVisible;
    }
}
