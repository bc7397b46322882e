/*
 * Turns a list of error messages into a row set with one string column named error, one row per
 * message in list order. A single Title row is shared by every Info row, which takes its column
 * count and escaped element name from it. The no-argument constructor gives a header with no rows.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XmlaErrorsRowSet extends XmlaAbstractRowSet {
  private final Title title;
  private final List<Info> info = new ArrayList<>();

  public XmlaErrorsRowSet() {
    this(Collections.emptyList());
  }

  public XmlaErrorsRowSet(final List<String> errors) {
    title = new Title();
    for (String error : errors) {
      info.add(new Info(title, error));
    }
  }

  @Override
  public boolean isBlank() {
    // Not blank even when the error list was empty and no rows exist.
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
      identifiers.add(new OlapStringEntity("error"));
    }

    @Override
    public int size() {
      return identifiers.size();
    }

    @Override
    public String getXmlElementName(final int col) {
      // The name is escaped for use as an XML tag name, while get returns the raw name as the
      // header value.
      final String name = identifiers.get(col).value();

      return CdXmlUtils.escapeForTagName(name);
    }

    @Override
    public IXmlaPropertyValue get(final int col) {
      final OlapStringEntity name = identifiers.get(col);
      return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, name.asXmlaString());
    }
  }

  static class Info implements IXmlaRowSetDataRow {

    private final Title title;
    private final List<OlapScalarEntity> entities = new ArrayList<>();

    public Info(Title title, String error) {
      this.title = title;

      // Holds one value, at index 0, matching the single title column; because size comes from the
      // title, col can only be 0.
      entities.add(new OlapStringEntity(error));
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
      OlapScalarEntity entity = entities.get(col);
      // Every value is typed as a wide string, whatever the message contains.
      return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, entity.asXmlaString());
    }
  }
}
