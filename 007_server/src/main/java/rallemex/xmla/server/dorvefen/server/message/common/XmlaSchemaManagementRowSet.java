/*
 * Single-column row set for schema-management replies, whose one column is named status. The Title
 * row holds the column heading. Each Info row reuses the Title for its size and XML element names
 * while keeping its own values. A null status yields the heading with no data rows, and a non-null
 * status yields exactly one row holding it.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaSchemaManagementRowSet extends XmlaAbstractRowSet {
    private final Title title;
    private final List<Info> info = new ArrayList<>();

    public XmlaSchemaManagementRowSet() {
        this(null);
    }

    public XmlaSchemaManagementRowSet(@Nullable String status) {
        this.title = new Title();
        if (status != null) {
            // No row is added for a null status, so getRows then iterates an empty list.
            info.add(new Info(title, status));
        }
    }

    @Override
    public boolean isBlank() {
        return false;
    }

    @Override
    public IXmlaRowSetDataRow getTitle() {
        return this.title;
    }

    @Override
    public Iterable<? extends IXmlaRowSetDataRow> getRows() {
        return info;
    }

    static class Title implements IXmlaRowSetDataRow {
        private final List<OlapStringEntity> identifiers = new ArrayList<>();

        public Title() {
            identifiers.add(new OlapStringEntity("status"));
        }

        @Override
        public int size() {
            return identifiers.size();
        }

        @Override
        public String getXmlElementName(int col) {
            String name = identifiers.get(col).value();
            // The heading text is escaped so that it can serve as an XML element name.
            return CdXmlUtils.escapeForTagName(name);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            OlapStringEntity name = identifiers.get(col);
            return new XmlaPropertyValue(name);
        }
    }

    static class Info implements IXmlaRowSetDataRow {
        private final Title title;
        private final List<OlapScalarEntity> entities = new ArrayList<>();

        public Info(Title title, String status) {
            this.title = title;
            entities.add(new OlapStringEntity(status));
        }

        /**
         * Size comes from the title, which is 1, matching the single entity held by this row.
         */
        @Override
        public int size() {
            return title.size();
        }

        @Override
        public String getXmlElementName(int col) {
            return title.getXmlElementName(col);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            // Only column 0 exists; a higher col throws IndexOutOfBoundsException from
            // ArrayList.get.
            OlapScalarEntity entity = entities.get(col);
            return new XmlaPropertyValue(entity);
        }
    }
}
