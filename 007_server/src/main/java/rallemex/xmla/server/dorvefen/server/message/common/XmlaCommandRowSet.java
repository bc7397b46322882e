/*
 * A row set with one column whose title row names it status, escaped for use as an XML tag name.
 * Data rows are Info objects. Each holds one string value and takes its column count and element
 * names from the shared Title. The info list behind getRows starts empty.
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

public class XmlaCommandRowSet extends XmlaAbstractRowSet {

    private final Title title;
    /**
     * Backs getRows; starts empty.
     */
    private final List<Info> info = new ArrayList<>();

    public XmlaCommandRowSet() {
        this.title = new Title();
    }

    @Override
    public boolean isBlank() {
        return false;
    }

    @Override
    public IXmlaRowSetDataRow getTitle() {
        return title;
    }

    @Override
    public Iterable<? extends IXmlaRowSetDataRow> getRows() {
        return info;
    }

    static class Title implements IXmlaRowSetDataRow {

        private final List<OlapStringEntity> identifiers = new ArrayList<>();

        public Title() {
            // The only column name. Info rows take their size and element names from this list, so
            // they have exactly this one column.
            identifiers.add(new OlapStringEntity("status"));
        }

        @Override
        public int size() {
            return identifiers.size();
        }

        @Override
        public String getXmlElementName(int col) {
            String name = identifiers.get(col).value();
            // Escaped because the column name becomes an XML element name.
            return CdXmlUtils.escapeForTagName(name);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            // The title row answers with the column name itself as its value.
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
         * Delegates to the shared Title, so an Info row's width always equals the number of title
         * columns.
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
            // The constructor stores exactly one status string, so only column 0 has a value.
            OlapScalarEntity entity = entities.get(col);
            return new XmlaPropertyValue(entity);
        }
    }
}
