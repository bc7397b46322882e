package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDBSchemaCatalogs;

import org.jetbrains.annotations.Nullable;

/**
 * A row holding only the catalog name. The constructor does not check its argument, so the getter
 * may return null.
 */
public class XmlaDBSchemaCatalogsBean implements IXmlaDBSchemaCatalogs {
    private final String catalogName;

    public XmlaDBSchemaCatalogsBean(String catalogName) {
        this.catalogName = catalogName;
    }

    @Override
    @Nullable
    public String getCatalogName() {
        return catalogName;
    }
}
