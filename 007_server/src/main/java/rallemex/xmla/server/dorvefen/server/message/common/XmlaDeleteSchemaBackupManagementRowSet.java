/*
 * Adapts the result of a backup deletion into a row set with three string columns: schema,
 * timestamp and status. The constructor builds one shared Title row, then one Info row per
 * M_DeleteBackupInfo in the order getInfos returns them. Every Info takes its column count and
 * element names from that Title, so each Info must add its values in the same order as the Title's
 * names.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.cluster.master.backup.save.M_DeleteBackupInfo;
import rallemex.dorvefen.cluster.master.backup.save.M_DeleteBackupInfos;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

public class XmlaDeleteSchemaBackupManagementRowSet extends XmlaAbstractRowSet {
  private final Title title;
  private final List<Info> info = new ArrayList<>();

  public XmlaDeleteSchemaBackupManagementRowSet(M_DeleteBackupInfos infos) {
    title = new Title();
    for (M_DeleteBackupInfo backupInfo : infos.getInfos()) {
      info.add(new Info(title, backupInfo));
    }
  }

  @Override
  public boolean isBlank() {
    // Not blank even when getInfos was empty and no data rows were built.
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
      identifiers.add(new OlapStringEntity("schema"));
      identifiers.add(new OlapStringEntity("timestamp"));
      identifiers.add(new OlapStringEntity("status"));
    }

    @Override
    public int size() {
      return identifiers.size();
    }

    @Override
    public String getXmlElementName(final int col) {
      // The name is passed through escapeForTagName before it is used as an XML element name,
      // while get returns the unescaped name as the header value.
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

    public Info(Title title, M_DeleteBackupInfo info) {
      this.title = title;

      entities.add(new OlapStringEntity(info.getSchema()));
      entities.add(new OlapStringEntity(info.getTimestamp()));
      // The deleted flag becomes the text "true" or "false" in the status column; it sits at index
      // 2 to line up with the third title name.
      entities.add(new OlapStringEntity(String.valueOf(info.isDeleted())));
    }

    @Override
    public int size() {
      // The column count comes from the shared title and is always 3, which matches the three
      // entities added in the constructor, so get(col) stays in bounds for the same range.
      return title.size();
    }

    @Override
    public String getXmlElementName(final int col) {
      return title.getXmlElementName(col);
    }

    @Override
    public IXmlaPropertyValue get(final int col) {
      OlapScalarEntity entity = entities.get(col);
      return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, entity.asXmlaString());
    }
  }
}
