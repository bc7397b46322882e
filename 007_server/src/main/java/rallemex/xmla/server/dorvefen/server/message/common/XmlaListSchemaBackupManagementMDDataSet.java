/*
 * Builds an XMLA multidimensional dataset that lists schema backups and their activities as a grid
 * of string cells. Axes creates axis 0 with six fixed measure tuples and axis 1 with one tuple per
 * row, where each backup gives one row for itself followed by one row per activity. createCells
 * walks the backups in the same order and emits six cells per row, so cell ordinals run row by
 * row. XmlaCellData maps a (measure, row) pair onto that flat list, and XmlaOlapInfo describes the
 * fixed cube, the two hierarchies and the two cell properties. The axes must be built before the
 * cells, since the row width comes from axis 0.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.cluster.master.backup.info.M_BackupActivityInfo;
import rallemex.dorvefen.cluster.master.backup.info.M_BackupInfo;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.xmla.model.mddataset.IXmlaAxes;
import rallemex.xmla.model.mddataset.IXmlaAxesInfo;
import rallemex.xmla.model.mddataset.IXmlaAxis;
import rallemex.xmla.model.mddataset.IXmlaAxisInfo;
import rallemex.xmla.model.mddataset.IXmlaCell;
import rallemex.xmla.model.mddataset.IXmlaCellData;
import rallemex.xmla.model.mddataset.IXmlaCellInfo;
import rallemex.xmla.model.mddataset.IXmlaCellProperty;
import rallemex.xmla.model.mddataset.IXmlaCube;
import rallemex.xmla.model.mddataset.IXmlaCubeInfo;
import rallemex.xmla.model.mddataset.IXmlaDimensionProperty;
import rallemex.xmla.model.mddataset.IXmlaError;
import rallemex.xmla.model.mddataset.IXmlaHierarchyInfo;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.IXmlaMember;
import rallemex.xmla.model.mddataset.IXmlaOlapInfo;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.mddataset.IXmlaTuple;
import rallemex.xmla.model.mddataset.IXmlaTuples;
import rallemex.xmla.server.dorvefen.mddataset.XmlaCellProperty;
import rallemex.xmla.server.dorvefen.mddataset.XmlaDimensionProperty;
import rallemex.xmla.server.dorvefen.mddataset.XmlaMemberPropertyValues;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * All parts are assembled once in the constructor; the getters at the end only hand back those
 * same objects.
 */
public class XmlaListSchemaBackupManagementMDDataSet implements IXmlaMDDataSet {

    private final Axes axes;
    private final XmlaCellData cellData;
    private final XmlaOlapInfo olapInfo;

    /**
     * The backups are iterated twice, once for axis 1 and once for the cells, so the iterable must
     * yield the same sequence both times, or the axis-1 tuple count and the number of cells would
     * no longer agree. The unchecked cast treats the first measure member's property list as a
     * list of XmlaDimensionProperty.
     */
    @SuppressWarnings("unchecked")
    public XmlaListSchemaBackupManagementMDDataSet(Iterable<M_BackupInfo> backups) {
        axes = new Axes(backups);

        // Axis 0 always holds six measure tuples, so measuresCount is 6 and becomes the row stride
        // that getCell uses.
        int measuresCount = axes.getAxes().get(0).getTupleCount();
        cellData = new XmlaCellData(measuresCount, createCells(backups));

        // The first tuple of axis 0 always exists, so this lookup cannot fail; this member's
        // property list is reused as the member property list of both hierarchies in the axes
        // info.
        IXmlaMember member = axes.getAxes().get(0).getTuples().getTuples().get(0).getMember(0);
        List<XmlaDimensionProperty> properties = (List<XmlaDimensionProperty>) member.getProperties();
        olapInfo = new XmlaOlapInfo(cellData.cellProperties, properties);
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Axes
    // ---------------------------------------------------------------------------------------------------------------

    static class XmlaHierarchyInfo implements IXmlaHierarchyInfo {
        /**
         * The property list is held as passed in, so both hierarchy infos built by XmlaAxesInfo
         * share one list instance.
         */
        final String uniqueName;
        final List<XmlaDimensionProperty> properties;

        XmlaHierarchyInfo(String uniqueName, List<XmlaDimensionProperty> properties) {
            this.uniqueName = uniqueName;
            this.properties = properties;
        }

        @Override
        public String getUniqueName() {
            return uniqueName;
        }

        @Override
        public List<? extends IXmlaDimensionProperty> getProperties() {
            return properties;
        }
    }

    static class XmlaAxisInfo implements IXmlaAxisInfo {
        final String name;
        /**
         * The constructor adds exactly one entry and nothing else adds to this list, so each axis
         * info describes a single hierarchy and isEmpty is false for every instance.
         */
        final List<XmlaHierarchyInfo> infos = new ArrayList<>();

        XmlaAxisInfo(String name, XmlaHierarchyInfo info) {
            this.name = name;
            infos.add(info);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<? extends IXmlaHierarchyInfo> getHierarchyInfo() {
            return infos;
        }

        public boolean isEmpty() {
            return infos.isEmpty();
        }
    }

    // name  : 'Axis0'
    //   unique: '[Measures].[Measures]'
    // name  : 'Axis1'
    //   unique: '[Backup].[Backup]'
    static class XmlaAxesInfo implements IXmlaAxesInfo {
        final List<XmlaAxisInfo> info = new ArrayList<>();

        /**
         * The axis names and hierarchy names here must match those given to Axes and XmlaMember; a
         * change in one place needs the same change in the others.
         */
        XmlaAxesInfo(List<XmlaDimensionProperty> properties) {
            info.add(new XmlaAxisInfo("Axis0", new XmlaHierarchyInfo("[Measures].[Measures]", properties)));
            info.add(new XmlaAxisInfo("Axis1", new XmlaHierarchyInfo("[Backup].[Backup]", properties)));
        }

        /**
         * Always false because the constructor always adds two axis entries.
         */
        public boolean isEmpty() {
            return false;
        }

        @Override
        public List<? extends IXmlaAxisInfo> getAxisInfo() {
            return info;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Cube
    // ---------------------------------------------------------------------------------------------------------------

    static class XmlaCubeInfo implements IXmlaCubeInfo {

        final IXmlaCube cube;

        /**
         * The dataset reports a single cube; getLastUpdate builds a new Date on each call, so it
         * gives the time of the call, not the time the dataset was built.
         */
        XmlaCubeInfo() {
            cube = new IXmlaCube() {
                @Override
                public String getName() {
                    return "$Monitoring";
                }

                @Override
                public Date getLastUpdate() {
                    return new Date();
                }
            };
        }

        @Override
        public List<IXmlaCube> getCubes() {
            // Arrays.asList returns a fixed-size one-element list, so callers cannot add cubes to
            // it.
            return Arrays.asList(cube);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Olap info
    // ---------------------------------------------------------------------------------------------------------------

    static class XmlaOlapInfo implements IXmlaOlapInfo {

        final XmlaCubeInfo cubeInfo = new XmlaCubeInfo();
        final XmlaAxesInfo axesInfo;
        final List<? extends IXmlaCellProperty> cellProperties;

        /**
         * cellProperties is the list owned by XmlaCellData, so the cell info lists exactly the
         * properties XmlaCell answers: the ordinal at index 0 and the value at index 1.
         */
        XmlaOlapInfo(List<? extends IXmlaCellProperty> cellProperties, List<XmlaDimensionProperty> memberProperties) {
            this.cellProperties = cellProperties;
            axesInfo = new XmlaAxesInfo(memberProperties);
        }

        @Override
        public IXmlaCubeInfo getCubeInfo() {
            return cubeInfo;
        }

        @Override
        public IXmlaAxesInfo getAxesInfo() {
            return axesInfo;
        }

        @Override
        public IXmlaCellInfo getCellInfo() {
            // A new wrapper is returned on each call, but every wrapper returns the same list.
            return new IXmlaCellInfo() {
                @Override
                public List<? extends IXmlaCellProperty> getCellProperties() {
                    return cellProperties;
                }
            };
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Axes
    // ---------------------------------------------------------------------------------------------------------------

    static class Axes implements IXmlaAxes {

        final ArrayList<IXmlaAxis> axes = new ArrayList<>();

        Axes(Iterable<M_BackupInfo> backups) {
            // Axis 0 must be added first: the dataset constructor reads the measure count and
            // member properties from index 0, and getCell treats its first index as the measure.
            axes.add(new Axis("Axis0", createTuplesAxis0()));
            axes.add(new Axis("Axis1", createTuplesAxis1(backups)));
        }

        /**
         * This order fixes the column order and must match the order in which addCells appends the
         * six values of a row, or values would appear under the wrong measure.
         */
        private XmlaTuples createTuplesAxis0() {
            List<XmlaTuple> tuples = new ArrayList<>();

            addMeasure(tuples, "schema");
            addMeasure(tuples, "timestamp");
            addMeasure(tuples, "status");
            addMeasure(tuples, "activity-timestamp");
            addMeasure(tuples, "activity-type");
            addMeasure(tuples, "activity-status");

            return new XmlaTuples(tuples);
        }

        /**
         * Each measure tuple has one member in the Measures hierarchy; the name serves both as
         * caption and as the last part of the unique name, so "status" gives
         * "[Measures].[status]".
         */
        private void addMeasure(List<XmlaTuple> tuples, String name) {
            List<XmlaMember> members = new ArrayList<>();
            members.add(
                new XmlaMember("[Measures].[Measures]", "[Measures].[Measures].[Measures]",
                               "[Measures].[" + name + "]", name));
            tuples.add(new XmlaTuple(members));
        }

        /**
         * Rows are numbered across all backups, not per backup. For example, a first backup with
         * two activities and a second with none give rows 0 to 3: row 0 is the first backup, rows
         * 1 and 2 its activities, row 3 the second backup. Activities are only counted here; their
         * data goes into the cells.
         */
        private XmlaTuples createTuplesAxis1(Iterable<M_BackupInfo> backups) {
            List<XmlaTuple> tuples = new ArrayList<>();

            int memberIndex = 0;

            for (M_BackupInfo backup : backups) {
                List<M_BackupActivityInfo> activities = backup.getActivities();

                addMember(tuples, memberIndex++);
                for (M_BackupActivityInfo activity : activities) {
                    addMember(tuples, memberIndex++);
                }
            }

            return new XmlaTuples(tuples);
        }

        /**
         * The index is both caption and last part of the unique name, so index 3 gives
         * "[Backup].[Backup].[3]" with caption "3".
         */
        private void addMember(List<XmlaTuple> tuples, int index) {
            List<XmlaMember> members = new ArrayList<>();
            members.add(
                new XmlaMember("[Backup].[Backup]", "[Backup].[Backup].[Backup]",
                               "[Backup].[Backup].[" + index + "]", "" + index));
            tuples.add(new XmlaTuple(members));
        }

        @Override
        public List<IXmlaAxis> getAxes() {
            return axes;
        }
    }

    static class XmlaMember implements IXmlaMember {
        final String memberHierarchyUniqueName;
        final String memberLevelUniqueName;
        final String memberUniqueName;
        final String memberCaption;
        final XmlaMemberPropertyValues propertyValues;

        XmlaMember(String memberHierarchyUniqueName,
                   String memberLevelUniqueName,
                   String memberUniqueName,
                   String memberCaption) {
            this.memberHierarchyUniqueName = memberHierarchyUniqueName;
            this.memberLevelUniqueName = memberLevelUniqueName;
            this.memberUniqueName = memberUniqueName;
            this.memberCaption = memberCaption;
            // The property values are built from the same names with level number 0, matching
            // getLevelNumber; getProperties and getValues both read from this object.
            propertyValues = new XmlaMemberPropertyValues(memberHierarchyUniqueName, memberLevelUniqueName, 0, memberUniqueName, memberCaption);
        }

        @Override
        public String getHierarchyUniqueName() {
            return memberHierarchyUniqueName;
        }

        public String getLevelUniqueName() {
            return memberLevelUniqueName;
        }

        public int getLevelNumber() {
            return 0;
        }

        public String getUniqueName() {
            return memberUniqueName;
        }

        public String getCaption() {
            return memberCaption;
        }

        public String getDisplayInfo() {
            return "";
        }

        @Override
        public List<? extends IXmlaDimensionProperty> getProperties() {
            return propertyValues.getProperties();
        }

        @Override
        public List<? extends IXmlaPropertyValue> getValues() {
            return propertyValues.getValues();
        }
    }

    static class Axis implements IXmlaAxis {
        final String name;
        final XmlaTuples tuples;

        Axis(String name, XmlaTuples tuples) {
            this.name = name;
            this.tuples = tuples;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasTuples() {
            // Only axis 1 can be empty, which happens when there are no backups.
            return tuples.size() > 0;
        }

        @Override
        public int getTupleCount() {
            return tuples.size();
        }

        @Override
        public IXmlaTuples getTuples() {
            return tuples;
        }

        /**
         * Neither axis built here is a slicer.
         */
        public boolean isSlicer() {
            return false;
        }
    }

    static class XmlaTuples implements IXmlaTuples {
        /**
         * The list is held as passed in, not copied.
         */
        final List<XmlaTuple> tuples;

        XmlaTuples(List<XmlaTuple> tuples) {
            this.tuples = tuples;
        }

        public boolean isEmpty() {
            return tuples.isEmpty();
        }

        public int size() {
            return tuples.size();
        }

        @Override
        public List<? extends IXmlaTuple> getTuples() {
            return tuples;
        }
    }

    static class XmlaTuple implements IXmlaTuple {
        /**
         * Each tuple built in Axes holds exactly one member, so 0 is the only index getMember
         * accepts; any other index throws from List.get.
         */
        final List<XmlaMember> members;

        XmlaTuple(List<XmlaMember> members) {
            this.members = members;
        }

        public int size() {
            return members.size();
        }

        @Override
        public IXmlaMember getMember(int idx) {
            return members.get(idx);
        }

        @Override
        public List<? extends IXmlaMember> getMembers() {
            return members;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Implement
    // ---------------------------------------------------------------------------------------------------------------

    static class XmlaCell implements IXmlaCell {
        final int ordinal;
        /**
         * The value is kept as text; every cell, measure or not, carries a string value.
         */
        final String value;

        XmlaCell(int ordinal, String value) {
            this.ordinal = ordinal;
            this.value = value;
        }

        @Override
        public int getOrdinal() {
            return ordinal;
        }

        /**
         * Two properties, in the same order as the cellProperties list of XmlaCellData.
         */
        public int getPropertyCount() {
            return 2;
        }

        @Override
        public IXmlaPropertyValue getPropertyValue(int propertyIndex) {
            // Any index other than 0, including out-of-range ones such as 5, returns the value
            // rather than failing.
            if (propertyIndex == 0) {
                return new XmlaPropertyValue(new OlapNumericEntity(getOrdinal()));
            } else {
                return new XmlaPropertyValue(new OlapStringEntity(value));
            }
        }

        public IXmlaPropertyValue getPropertyValue(String propertyName) {
            // Any name other than the cell ordinal's, including null or an unknown name, falls
            // back to the value.
            if (OlapIntrinsicCellProperties.CELL_ORDINAL.getName().equals(propertyName)) {
                return getPropertyValue(0);
            } else {
                return getPropertyValue(1);
            }
        }

        @Override
        public boolean isOnError() {
            return false;
        }

        @Override
        public IXmlaError getError() {
            return null;
        }
    }

    static class XmlaCellData implements IXmlaCellData {

        /**
         * Row width of the flat cell list, taken from the axis-0 tuple count.
         */
        final int measuresCount;
        final List<IXmlaCellProperty> cellProperties;
        final List<XmlaCell> cells;

        XmlaCellData(int measuresCount, List<XmlaCell> cells) {
            this.measuresCount = measuresCount;

            // The order here fixes the property indexes: CELL_ORDINAL is index 0 and VALUE index
            // 1, as XmlaCell.getPropertyValue expects.
            cellProperties = new ArrayList<>();
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));

            this.cells = cells;
        }

        @Override
        public int getMaxOrdinal() {
            // With no backups the list is empty and this returns -1.
            return cells.size() - 1;
        }

        @Override
        @Nullable
        public IXmlaCell getCellByOrdinal(int ordinal) {
            // Ordinals equal list positions because createCells numbers cells from 0 in insertion
            // order; an ordinal outside 0 to getMaxOrdinal throws from List.get instead of
            // returning null.
            return cells.get(ordinal);
        }

        @Override
        @Nullable
        public IXmlaCell getCell(int... indexes) {
            // A null array or one without exactly two indexes is rejected before any list access.
            if (indexes == null) {
                throw new RuntimeException("missing Si");
            }
            if (indexes.length != 2) {
                throw new RuntimeException("inconsistent Si length [" + indexes.length + "] - expecting 2");
            }

            // The ordinal is indexes[1] * measuresCount + indexes[0], so indexes[0] is treated as
            // the measure and indexes[1] as the row. For example, (4, 2) with 6 measures gives
            // ordinal 16, which is the activity type of the third row.
            return cells.get(indexes[1] * measuresCount + indexes[0]);
        }
    }

    /**
     * Backups and activities must be visited in the same order as createTuplesAxis1 so that cell
     * row n lines up with axis-1 member n. The running ordinal is passed through addCells; for
     * example, one backup with one activity gives 12 cells, ordinals 0 to 11, with the activity
     * row starting at 6.
     */
    private List<XmlaCell> createCells(Iterable<M_BackupInfo> backups) {
        List<XmlaCell> cells = new ArrayList<>();

        int ordinal = 0;

        for (M_BackupInfo backup : backups) {
            List<M_BackupActivityInfo> activities = backup.getActivities();

            ordinal = addCells(cells, ordinal, backup, null);
            for (M_BackupActivityInfo activity : activities) {
                ordinal = addCells(cells, ordinal, backup, activity);
            }
        }

        return cells;
    }

    /**
     * Appends exactly six cells and returns the next free ordinal, so a row always starts at a
     * multiple of six. With a null activity, the row stands for the backup itself: its activity
     * columns repeat the backup timestamp and status and take the FULL_LOAD mode name as the
     * activity type.
     */
    private int addCells(List<XmlaCell> cells, int ordinal, M_BackupInfo backup, @Nullable M_BackupActivityInfo activity) {
        cells.add(new XmlaCell(ordinal++, backup.getSchema()));
        cells.add(new XmlaCell(ordinal++, backup.getTimestamp()));
        cells.add(new XmlaCell(ordinal++, backup.getStatus()));
        if (activity != null) {
            cells.add(new XmlaCell(ordinal++, activity.getTimestamp()));
            cells.add(new XmlaCell(ordinal++, activity.getKind()));
            cells.add(new XmlaCell(ordinal++, activity.getStatus()));
        } else {
            cells.add(new XmlaCell(ordinal++, backup.getTimestamp()));
            cells.add(new XmlaCell(ordinal++, S_BackupMode.FULL_LOAD.name()));
            cells.add(new XmlaCell(ordinal++, backup.getStatus()));
        }
        return ordinal;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // XmlaMDDataSet
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isBlank() {
        // Reports non-blank even with no backups, since axis 0 and the OLAP info still describe
        // the six measures.
        return false;
    }

    @Override
    public IXmlaOlapInfo getOlapInfo() {
        return olapInfo;
    }

    @Override
    public IXmlaAxes getAxes() {
        return axes;
    }

    @Override
    public IXmlaCellData getCellData() {
        return cellData;
    }
}
