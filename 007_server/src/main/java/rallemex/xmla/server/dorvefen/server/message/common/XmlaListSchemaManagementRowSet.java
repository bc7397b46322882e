/*
 * Presents the same schema list as a flat row set: a Title row of column labels chosen by the
 * extended flag, then one Info row per schema in iteration order. Info rows take their size and
 * element names from the shared Title, so each row must be built with as many values as Title has
 * labels (8 extended, 4 otherwise), in the same order. Each label and value is returned as a
 * DBTYPE_WSTR property.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationEx;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

public class XmlaListSchemaManagementRowSet extends XmlaAbstractRowSet {

    private final Title      title;
    private final List<Info> info;

    public XmlaListSchemaManagementRowSet(Iterable<OlapSchemaInformationEx> loadedSchemaInfos, boolean extended) {
        this.title = new Title(extended);
        this.info = new ArrayList<>();

        // The argument order in each branch must follow the Title labels for the same flag,
        // because Info pairs values with labels by position only.
        for (final OlapSchemaInformationEx loadedSchemaInfo : loadedSchemaInfos) {
            if (extended) {
                info.add(new Info(title, loadedSchemaInfo.getStatus(), loadedSchemaInfo.getName(), loadedSchemaInfo.getFactoryFileName(), loadedSchemaInfo.getRefreshTimeStart_UTC(), loadedSchemaInfo.getRefreshTimeEnd_UTC(), loadedSchemaInfo.getDataUpdateTimeEnd_UTC(), loadedSchemaInfo.getErrorTime_UTC(), loadedSchemaInfo.getError()));
            } else {
                info.add(new Info(title, loadedSchemaInfo.getName(), loadedSchemaInfo.getFactoryFileName(), loadedSchemaInfo.getRefreshTimeEnd_UTC(), loadedSchemaInfo.getDataUpdateTimeEnd_UTC()));
            }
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
     * Column labels that also serve, after escaping, as the XML element names of every data row.
     */
    static class Title implements IXmlaRowSetDataRow {

        private final List<OlapStringEntity> identifiers;


        public Title(boolean extended) {
            this.identifiers = new ArrayList<>();

            if (extended) {
                this.identifiers.add(new OlapStringEntity("Status"));
                this.identifiers.add(new OlapStringEntity("Name"));
                this.identifiers.add(new OlapStringEntity("Factory"));
                this.identifiers.add(new OlapStringEntity("RefreshTimeStartUTC"));
                this.identifiers.add(new OlapStringEntity("RefreshTimeEndUTC"));
                this.identifiers.add(new OlapStringEntity("UpdateDataTimeEndUTC"));
                this.identifiers.add(new OlapStringEntity("ErrorTimeUTC"));
                this.identifiers.add(new OlapStringEntity("ErrorMessage"));
            } else {
                this.identifiers.add(new OlapStringEntity("Name"));
                this.identifiers.add(new OlapStringEntity("Factory"));
                this.identifiers.add(new OlapStringEntity("RefreshTimeUTC"));
                this.identifiers.add(new OlapStringEntity("UpdateDataTimeUTC"));
            }
        }

        @Override
        public int size() {
            return identifiers.size();
        }

        /**
         * The label is escaped so that it can be used as an XML tag name; each Info row delegates
         * here, so all rows share the same element names.
         */
        @Override
        public String getXmlElementName(int col) {
            final String name = identifiers.get(col)
                    .value();

            return CdXmlUtils.escapeForTagName(name);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            final OlapStringEntity name = identifiers.get(col);

            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, name.asXmlaString());
        }
    }

    /**
     * One schema row whose values are matched to Title columns by index.
     */
    static class Info implements IXmlaRowSetDataRow {

        private final Title  title;
        private final List<OlapScalarEntity> entities;

        /**
         * Each string, time values included, is wrapped as an OlapStringEntity, so every column is
         * reported as a string.
         */
        public Info(Title title, String... infos) {
            this.title = title;
            this.entities = new ArrayList<>();

            for (final String info : infos) {
                this.entities.add(new OlapStringEntity(info));
            }
        }

        /**
         * The size comes from the Title, not from the stored values; if fewer values were given
         * than labels, get throws IndexOutOfBoundsException for the missing columns.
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
            final OlapScalarEntity entity = entities.get(col);

            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, entity.asXmlaString());
        }
    }
}
