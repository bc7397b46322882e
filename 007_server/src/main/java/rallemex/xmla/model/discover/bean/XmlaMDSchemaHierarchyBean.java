package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaHierarchy;
import rallemex.xmla.model.types.XmlaDimensionType;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import org.jetbrains.annotations.Nullable;

/**
 * One hierarchy row of the MDSCHEMA_HIERARCHIES rowset. The dimension type and the visibility are
 * derived at read time from the Excel timeline flags, not stored as given.
 */
public class XmlaMDSchemaHierarchyBean implements IXmlaMDSchemaHierarchy {
    private final String catalogName;
    private final String cubeName;
    private final String dimensionUniqueName;
    private final String hierarchyName;
    private final String hierarchyUniqueName;
    @Nullable
    private final String hierarchyCaption;
    private final int hierarchyCardinality;
    @Nullable
    private final String defaultMember;
    @Nullable
    private final String allMember;
    private final int hierarchyOrdinal;
    private final boolean visible;
    private final XmlaDimensionType dimensionType;
    /**
     * When set, this flag overrides the stored dimensionType and lets excelTimeLineVisible hide
     * the hierarchy.
     */
    private final boolean excelTimeLine;
    /**
     * Only consulted when excelTimeLine is true. Otherwise it has no effect on any getter.
     */
    private final boolean excelTimeLineVisible;
    private final String hierarchyDisplayFolder;

    public XmlaMDSchemaHierarchyBean(String catalogName,
                                     String cubeName,
                                     String dimensionUniqueName,
                                     String hierarchyName,
                                     String hierarchyUniqueName,
                                     @Nullable String hierarchyCaption,
                                     int hierarchyCardinality,
                                     @Nullable String defaultMember,
                                     @Nullable String allMember,
                                     int hierarchyOrdinal,
                                     boolean visible,
                                     XmlaDimensionType dimensionType,
                                     boolean excelTimeLine,
                                     boolean excelTimeLineVisible,
                                     String hierarchyDisplayFolder) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.hierarchyName = hierarchyName;
        this.hierarchyUniqueName = hierarchyUniqueName;
        this.hierarchyCaption = hierarchyCaption;
        this.hierarchyCardinality = hierarchyCardinality;
        this.defaultMember = defaultMember;
        this.allMember = allMember;
        this.hierarchyOrdinal = hierarchyOrdinal;
        this.visible = visible;
        this.dimensionType = dimensionType;
        this.excelTimeLine = excelTimeLine;
        this.excelTimeLineVisible = excelTimeLineVisible;
        this.hierarchyDisplayFolder = hierarchyDisplayFolder;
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
    public String getHierarchyName() {
        return hierarchyName;
    }

    @Override
    @Nullable
    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    @Override
    @Nullable
    public String getHierarchyCaption() {
        return hierarchyCaption;
    }

    /**
     * The stored dimensionType is ignored whenever excelTimeLine is true, so a non-time dimension
     * flagged for the timeline reports MD_DIMTYPE_TIME.
     */
    @Override
    @Nullable
    public XmlaDimensionType getDimensionType() {
        // Excel shows a timeline only on a time dimension
        return excelTimeLine ? XmlaDimensionType.MD_DIMTYPE_TIME : dimensionType;
    }

    @Override
    public int getHierarchyCardinality() {
        return hierarchyCardinality;
    }

    @Override
    @Nullable
    public String getDefaultMember() {
        return defaultMember;
    }

    @Override
    @Nullable
    public String getAllMember() {
        return allMember;
    }

    @Override
    public int getHierarchyOrdinal() {
        return hierarchyOrdinal;
    }

    /**
     * visible=false is always hidden. visible=true with no timeline is shown. visible=true with
     * the timeline flag follows excelTimeLineVisible.
     */
    @Override
    public boolean isHierarchyVisible() {
        return visible && (!excelTimeLine || excelTimeLineVisible);
    }

    @Override
    @Nullable
    public String getHierarchyDisplayFolder() {
        return hierarchyDisplayFolder;
    }

    /**
     * Never null despite the annotation. It goes through isHierarchyVisible, so the timeline rule
     * applies here too.
     */
    @Override
    @Nullable
    public XmlaPropertyVisibility getHierarchyVisibility() {
        return isHierarchyVisible() ? XmlaPropertyVisibility.VISIBLE : XmlaPropertyVisibility.NOT_VISIBLE;
    }
}
