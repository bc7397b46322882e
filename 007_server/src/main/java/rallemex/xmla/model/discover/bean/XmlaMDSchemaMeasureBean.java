package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaMeasure;
import rallemex.xmla.model.types.XmlaMeasureAggregator;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import org.jetbrains.annotations.Nullable;

/**
 * One measure row of the MDSCHEMA_MEASURES rowset. Every field is final and is set once by the
 * constructor.
 */
public class XmlaMDSchemaMeasureBean implements IXmlaMDSchemaMeasure {
    private final String catalogName;
    private final String cubeName;
    private final String measureName;
    private final String measureUniqueName;
    @Nullable
    private final String measureCaption;
    private final String measureGroupName;
    private final XmlaMeasureAggregator measureAggregator;
    @Nullable
    private final String description;
    /**
     * The only input to both isMeasureVisible and getMeasureVisibility. Measures have no timeline
     * flags, so no other field can hide them.
     */
    private final boolean measureVisible;
    private final String measureDisplayFolder;

    /**
     * Nothing is validated. Only the caption and description are marked nullable, yet every
     * reference is stored as passed.
     */
    public XmlaMDSchemaMeasureBean(String catalogName,
                                   String cubeName,
                                   String measureName,
                                   String measureUniqueName,
                                   @Nullable String measureCaption,
                                   String measureGroupName,
                                   XmlaMeasureAggregator measureAggregator,
                                   @Nullable String description,
                                   boolean measureVisible,
                                   String measureDisplayFolder) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.measureName = measureName;
        this.measureUniqueName = measureUniqueName;
        this.measureCaption = measureCaption;
        this.measureGroupName = measureGroupName;
        this.measureAggregator = measureAggregator;
        this.description = description;
        this.measureVisible = measureVisible;
        this.measureDisplayFolder = measureDisplayFolder;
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
    public String getMeasureName() {
        return measureName;
    }

    @Override
    @Nullable
    public String getMeasureUniqueName() {
        return measureUniqueName;
    }

    @Override
    @Nullable
    public String getMeasureCaption() {
        return measureCaption;
    }

    @Override
    @Nullable
    public XmlaMeasureAggregator getMeasureAggregator() {
        return measureAggregator;
    }

    @Override
    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isMeasureVisible() {
        return measureVisible;
    }

    @Override
    @Nullable
    public String getMeasureGroupName() {
        return measureGroupName;
    }

    @Override
    @Nullable
    public String getMeasureDisplayFolder() {
        return measureDisplayFolder;
    }

    /**
     * Never null despite the annotation. It is VISIBLE exactly when measureVisible is true, and
     * NOT_VISIBLE otherwise.
     */
    @Override
    @Nullable
    public XmlaPropertyVisibility getMeasureVisibility() {
        return measureVisible ? XmlaPropertyVisibility.VISIBLE : XmlaPropertyVisibility.NOT_VISIBLE;
    }
}
