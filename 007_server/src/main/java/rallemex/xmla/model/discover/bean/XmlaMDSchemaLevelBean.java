package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaLevel;
import rallemex.xmla.model.types.XmlaLevelType;
import rallemex.xmla.model.types.XmlaPropertyVisibility;

import org.jetbrains.annotations.Nullable;

/**
 * One level row of the MDSCHEMA_LEVELS rowset. Visibility follows the same timeline rule as the
 * hierarchy bean, but the level type is always returned as stored.
 */
public class XmlaMDSchemaLevelBean implements IXmlaMDSchemaLevel {
    private final String catalogName;
    private final String cubeName;
    private final String dimensionUniqueName;
    private final String hierarchyUniqueName;
    private final String levelName;
    private final String levelUniqueName;
    @Nullable
    private final String levelCaption;
    private final int levelCardinality;
    private final int levelNumber;
    private final boolean visible;
    private final XmlaLevelType levelType;
    /**
     * Here the timeline flags affect only visibility. Unlike the hierarchy bean, they never change
     * levelType.
     */
    private final boolean excelTimeLine;
    private final boolean excelTimeLineVisible;

    public XmlaMDSchemaLevelBean(String catalogName,
                                 String cubeName,
                                 String dimensionUniqueName,
                                 String hierarchyUniqueName,
                                 String levelName,
                                 String levelUniqueName,
                                 @Nullable String levelCaption,
                                 int levelCardinality,
                                 int levelNumber,
                                 boolean visible,
                                 XmlaLevelType levelType,
                                 boolean excelTimeLine,
                                 boolean excelTimeLineVisible) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.dimensionUniqueName = dimensionUniqueName;
        this.hierarchyUniqueName = hierarchyUniqueName;
        this.levelName = levelName;
        this.levelUniqueName = levelUniqueName;
        this.levelCaption = levelCaption;
        this.levelCardinality = levelCardinality;
        this.levelNumber = levelNumber;
        this.visible = visible;
        this.levelType = levelType;
        this.excelTimeLine = excelTimeLine;
        this.excelTimeLineVisible = excelTimeLineVisible;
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
    public String getLevelName() {
        return levelName;
    }

    @Override
    @Nullable
    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    @Override
    @Nullable
    public String getLevelCaption() {
        return levelCaption;
    }

    @Override
    public int getLevelNumber() {
        return levelNumber;
    }

    @Override
    public int getLevelCardinality() {
        return levelCardinality;
    }

    @Override
    @Nullable
    public XmlaLevelType getLevelType() {
        return levelType;
    }

    /**
     * Example: visible=true, excelTimeLine=true, excelTimeLineVisible=false gives false. Any row
     * with visible=false is hidden whatever the timeline flags say.
     */
    @Override
    public boolean isLevelVisible() {
        return visible && (!excelTimeLine || excelTimeLineVisible);
    }

    /**
     * Never null despite the annotation. It is derived from isLevelVisible, so the timeline rule
     * applies.
     */
    @Override
    @Nullable
    public XmlaPropertyVisibility getLevelVisibility() {
        return isLevelVisible() ? XmlaPropertyVisibility.VISIBLE : XmlaPropertyVisibility.NOT_VISIBLE;
    }
}
