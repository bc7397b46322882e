package rallemex.xmla.model.discover.bean;

import rallemex.xmla.model.discover.IXmlaDiscoverSchemaRowSet;
import rallemex.xmla.model.types.XmlaHChapterElement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaDiscoverSchemaRowSetBean implements IXmlaDiscoverSchemaRowSet {
    private final String schemaName;
    private final String schemaGuid;
    private final List<XmlaHChapterElement> restrictions;

    public XmlaDiscoverSchemaRowSetBean(String schemaName,
                                        String schemaGuid,
                                        List<XmlaHChapterElement> restrictions) {
        this.schemaName = schemaName;
        this.schemaGuid = schemaGuid;
        // The list is stored as given, not copied, so later changes by the caller show through
        // getRestrictions.
        this.restrictions = restrictions;
    }

    @Override
    @Nullable
    public String getSchemaName() {
        return schemaName;
    }

    @Override
    @Nullable
    public String getSchemaGuid() {
        return schemaGuid;
    }

    @Override
    @Nullable
    public List<XmlaHChapterElement> getRestrictions() {
        return restrictions;
    }
}
