/*
 * Exposes the same partition list as a tabular XMLA row set: a title row of three column names
 * (cube, facts, partition) and one data row per partition, in iteration order. Each data row keeps
 * a reference to the shared title and takes its column count and XML element names from it, so its
 * values must stay in the title's column order.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

public class XmlaListSchemaPartitionManagementRowSet extends XmlaAbstractRowSet {

    private final Title title;
    private final List<Info> info = new ArrayList<>();

    /**
     * An empty input gives a row set with the title but no rows.
     */
    public XmlaListSchemaPartitionManagementRowSet(Iterable<OlapSchemaPartitionInformation> infos) {
        title = new Title();
        for (OlapSchemaPartitionInformation info : infos) {
            this.info.add(new Info(title, info));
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
            identifiers.add(new OlapStringEntity("cube"));
            identifiers.add(new OlapStringEntity("facts"));
            identifiers.add(new OlapStringEntity("partition"));
        }

        @Override
        public int size() {
            return identifiers.size();
        }

        @Override
        public String getXmlElementName(int col) {
            // Column names are escaped so they can be used as XML element names.
            String name = identifiers.get(col).value();
            return CdXmlUtils.escapeForTagName(name);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            OlapStringEntity name = identifiers.get(col);
            // Title cells are reported as wide strings, like the data cells.
            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, name.asXmlaString());
        }
    }

    static class Info implements IXmlaRowSetDataRow {

        private final Title title;
        private final List<OlapScalarEntity> entities = new ArrayList<>();


        /**
         * Values are added in title order; changing one list without the other misaligns the
         * columns.
         */
        public Info(Title title, OlapSchemaPartitionInformation info) {
            this.title = title;
            entities.add(new OlapStringEntity(info.getCube()));
            entities.add(new OlapStringEntity(info.getFacts()));
            entities.add(new OlapStringEntity(info.getName()));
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
            // Every value, facts included, is sent as DBTYPE_WSTR text built from the string
            // entity.
            OlapScalarEntity entity = entities.get(col);
            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, entity.asXmlaString());
        }
    }
}
