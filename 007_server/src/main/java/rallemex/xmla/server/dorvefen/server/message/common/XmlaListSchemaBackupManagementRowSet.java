/*
 * Presents the same schema backup listing as a flat XMLA row set: one header row naming six
 * columns, then one data row per backup followed by one row per activity of that backup. Each data
 * row reads its column count and XML element names from the single shared header, and every value
 * is emitted as a wide string.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupActivityInfo;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfo;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;
import rallemex.xmla.model.rowset.XmlaAbstractRowSet;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaListSchemaBackupManagementRowSet extends XmlaAbstractRowSet {

    private final Title title;
    private final List<Info> info = new ArrayList<>();

    /**
     * Each backup row is directly followed by its activity rows; backups is iterated only once
     * here.
     */
    public XmlaListSchemaBackupManagementRowSet(Iterable<M_BackupInfo> backups) {
        title = new Title();

        for (M_BackupInfo backup : backups) {
            List<M_BackupActivityInfo> activities = backup.getActivities();
            info.add(new Info(title, backup, null));
            for (M_BackupActivityInfo activity : activities) {
                info.add(new Info(title, backup, activity));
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

    // ---------------------------------------------------------------------------------------------------------------
    // Implement
    // ---------------------------------------------------------------------------------------------------------------

    static class Title implements IXmlaRowSetDataRow {

        /**
         * These six column names fix the column order and must match the order in which Info
         * appends its values.
         */
        private final List<OlapStringEntity> identifiers = new ArrayList<>();

        public Title() {
            identifiers.add(new OlapStringEntity("schema"));
            identifiers.add(new OlapStringEntity("timestamp"));
            identifiers.add(new OlapStringEntity("status"));
            identifiers.add(new OlapStringEntity("activity-timestamp"));
            identifiers.add(new OlapStringEntity("activity-type"));
            identifiers.add(new OlapStringEntity("activity-status"));
        }

        @Override
        public int size() {
            return identifiers.size();
        }

        /**
         * The column names become XML element names, so they pass through escapeForTagName first.
         */
        @Override
        public String getXmlElementName(int col) {
            String name = identifiers.get(col).value();
            return CdXmlUtils.escapeForTagName(name);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            // Header cells hold the column names themselves, typed as wide strings.
            OlapStringEntity name = identifiers.get(col);
            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, name.asXmlaString());
        }
    }

    static class Info implements IXmlaRowSetDataRow {

        private final Title title;
        private final List<OlapScalarEntity> entities = new ArrayList<>();

        /**
         * With a null activity, the row stands for the backup itself: its activity columns repeat
         * the backup timestamp and status and use the FULL_LOAD mode name as the activity type.
         */
        public Info(Title title, M_BackupInfo backup, @Nullable M_BackupActivityInfo activity) {
            this.title = title;

            entities.add(new OlapStringEntity(backup.getSchema()));
            entities.add(new OlapStringEntity(backup.getTimestamp()));
            entities.add(new OlapStringEntity(backup.getStatus()));
            if (activity != null) {
                entities.add(new OlapStringEntity(activity.getTimestamp()));
                entities.add(new OlapStringEntity(activity.getKind()));
                entities.add(new OlapStringEntity(activity.getStatus()));
            } else {
                entities.add(new OlapStringEntity(backup.getTimestamp()));
                entities.add(new OlapStringEntity(S_BackupMode.FULL_LOAD.name()));
                entities.add(new OlapStringEntity(backup.getStatus()));
            }
        }

        @Override
        public int size() {
            // Always six, from the shared title, which matches the six entities the constructor
            // appends in either branch.
            return title.size();
        }

        @Override
        public String getXmlElementName(int col) {
            return title.getXmlElementName(col);
        }

        @Override
        public IXmlaPropertyValue get(int col) {
            // Every value goes out through asXmlaString as a wide string; a column index beyond 5
            // throws from List.get.
            OlapScalarEntity entity = entities.get(col);
            return new XmlaPropertyValue(false, CdXmlaSchemaType.DBTYPE_WSTR, entity.asXmlaString());
        }
    }
}
