/*
 * Exposes the same script statement results as a flat row set, with a title row of two column
 * names, "type" and "details", followed by one data row for each result. Each data row keeps a
 * reference to the shared title row and gets its column count and XML element names from it, so
 * the titles and the values always line up by column index. Every value, titles included, is
 * returned as a wide string.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

public class XmlaScriptRowSet extends XmlaAbstractRowSet {
    private final Title title;
    private final List<Info> info = new ArrayList<>();

    public XmlaScriptRowSet(CdBabylonService babylon, List<OlapResStatementDataSet> results) {
        this.title = new Title();
        for (OlapResStatementDataSet result : results) {
            OlapResScriptInfo details = result.asScriptResultInfo(babylon);
            // The rows follow the order of the results, and each row holds the converted type and
            // details of one result.
            info.add(new Info(title, details));
        }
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

    /**
     * The column names, in index order, are the headers for every data row; changing their order
     * would also change how the Info values are labelled.
     */
    static class Title implements IXmlaRowSetDataRow {
        private final List<OlapStringEntity> identifiers = new ArrayList<>();

        public Title() {
            identifiers.add(new OlapStringEntity("type"));
            identifiers.add(new OlapStringEntity("details"));
        }

        @Override
        public int size() {
            return identifiers.size();
        }

        @Override
        public String getXmlElementName(int col) {
            // The raw name is escaped so that it can be used as an XML tag name.
            String name = identifiers.get(col).value();
            return CdXmlUtils.escapeForTagName(name);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            OlapStringEntity name = identifiers.get(col);
            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, name.asXmlaString());
        }
    }

    /**
     * Entity order, type and then details, must stay the same as the Title identifiers, because
     * columns are matched by index.
     */
    static class Info implements IXmlaRowSetDataRow {
        private final Title title;
        private final List<OlapScalarEntity> entities = new ArrayList<>();

        public Info(Title title, OlapResScriptInfo details) {
            this.title = title;
            this.entities.add(new OlapStringEntity(details.getType()));
            this.entities.add(new OlapStringEntity(details.getDetails()));
        }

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
            // An index outside 0 and 1 throws from the list.
            OlapScalarEntity entity = entities.get(col);
            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, entity.asXmlaString());
        }
    }
}
