package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaMDSchemaMeasureGroup;

import org.jetbrains.annotations.Nullable;

/**
 * One measure group row of the MDSCHEMA_MEASUREGROUPS rowset. Every field is final and is returned
 * as passed to the constructor.
 */
public class XmlaMDSchemaMeasureGroupBean implements IXmlaMDSchemaMeasureGroup {
    private final String catalogName;
    private final String cubeName;
    private final String measureGroupName;
    @Nullable
    private final String measureGroupCaption;
    /**
     * Unlike the caption, the description is not marked nullable, but the constructor does not
     * check it.
     */
    private final String description;
    private final boolean writeEnabled;

    public XmlaMDSchemaMeasureGroupBean(String catalogName,
                                        String cubeName,
                                        String measureGroupName,
                                        @Nullable String measureGroupCaption,
                                        String description,
                                        boolean writeEnabled) {
        this.catalogName = catalogName;
        this.cubeName = cubeName;
        this.measureGroupName = measureGroupName;
        this.measureGroupCaption = measureGroupCaption;
        this.description = description;
        this.writeEnabled = writeEnabled;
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
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isWriteEnabled() {
        return writeEnabled;
    }

    @Override
    @Nullable
    public String getMeasureGroupCaption() {
        return measureGroupCaption;
    }
}
