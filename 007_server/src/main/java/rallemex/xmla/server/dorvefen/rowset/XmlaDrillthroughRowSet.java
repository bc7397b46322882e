/*
 * Adapts a drillthrough statement result into an XMLA rowset whose title row and data rows share
 * one list of column identifiers. The constructor reads the collection once. Title turns each
 * header identifier into a string entity. Rows then wraps every collection row, storing each
 * entity through asConstant and checking the row's width against the title. Data rows take both
 * their size and their XML element names from the Title, so every row is written under the same
 * escaped, header-derived tag names.
 */
package rallemex.xmla.server.dorvefen.rowset;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.entity.result.OlapResDrillthroughStatementDataSet;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollection;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionHeader;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughCollectionRow;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

public class XmlaDrillthroughRowSet extends XmlaAbstractRowSet {

    private final Title title;
    private final Rows rows;

    public XmlaDrillthroughRowSet(final OlapResDrillthroughStatementDataSet result) {
        final OlapDrillthroughCollection collection = result.getCollection();
        this.title = new Title(collection.getHeader());
        this.rows = new Rows(title, collection.getRows());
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
    public Iterable<Rows.Row> getRows() {
        return rows.rows;
    }

    static class Title implements IXmlaRowSetDataRow {

        private final List<OlapStringEntity> identifiers = new ArrayList<>();

        public Title(final OlapDrillthroughCollectionHeader header) {
            for (final String columnId : header.getIdentifiers()) {
                identifiers.add(new OlapStringEntity(columnId));
            }
        }

        @Override
        public int size() {
            return identifiers.size();
        }

        @Override
        public String getXmlElementName(final int col) {
            final String name = identifiers.get(col).value();
            return CdXmlUtils.escapeForTagName(name);
        }

        @Override
        public IXmlaPropertyValue get(final int col) {
            final OlapStringEntity name = identifiers.get(col);

            return new XmlaPropertyValue(name);
        }

    }

    static class Rows {

        private final Title title;
        private final List<Row> rows;

        public Rows(final Title title, final Iterable<OlapDrillthroughCollectionRow> rows) {
            this.rows = new ArrayList<Row>();
            this.title = title;

            for (final OlapDrillthroughCollectionRow row : rows) {
                this.rows.add(new Row(row));

                // The row is appended before the check, but a mismatch throws out of the
                // constructor, so no rowset with rows of differing width is ever built.
                if (row.size() != title.size()) {
                    throw new CdProgrammingException("internal error: inconsistent row size!");
                }
            }
        }

        class Row implements IXmlaRowSetDataRow {

            private final List<OlapScalarEntity> entities = new ArrayList<>();

            public Row(final OlapDrillthroughCollectionRow row) {
                for (final OlapScalarEntity entity : row.getEntities()) {
                    // Each entity is stored as returned by asConstant, not as read from the
                    // collection row.
                    entities.add(entity.asConstant());
                }
            }

            @Override
            public int size() {
                return title.size();
            }

            @Override
            public String getXmlElementName(final int col) {
                return title.getXmlElementName(col);
            }

            @Override
            public IXmlaPropertyValue get(final int col) {
                final OlapScalarEntity entity = entities.get(col);

                return new XmlaPropertyValue(entity);
            }

        }

    }

}
