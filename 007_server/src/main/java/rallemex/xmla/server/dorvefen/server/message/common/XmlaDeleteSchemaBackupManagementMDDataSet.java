/*
 * Turns the result of deleting schema backups into a two-axis multidimensional data set. Axis0
 * holds three measure tuples (schema, timestamp and status), and Axis1 holds one Backup member per
 * M_DeleteBackupInfo, numbered from 0. Cells are laid out row by row, three per backup in the same
 * order as the measures, with ordinals counting up from 0 across all rows. The constructor builds
 * the axes first and takes the measure count from Axis0 for cell addressing. It also borrows the
 * property list of the first Axis0 member to describe both axes in the OLAP info. Every cell
 * exposes CELL_ORDINAL and VALUE.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.cluster.master.backup.save.M_DeleteBackupInfo;
import rallemex.dorvefen.cluster.master.backup.save.M_DeleteBackupInfos;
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

public class XmlaDeleteSchemaBackupManagementMDDataSet implements IXmlaMDDataSet {

    private final Axes axes;
    private final XmlaCellData cellData;
    private final XmlaOlapInfo olapInfo;

    /**
     * Order matters: cellData needs the Axis0 tuple count, and olapInfo needs the cell property
     * list held by cellData, so the axes are built first. Axis0 always has three tuples, so the
     * member lookups below work even when there are no backups.
     */
    @SuppressWarnings("unchecked")
    public XmlaDeleteSchemaBackupManagementMDDataSet(M_DeleteBackupInfos infos) {
        this.axes = new Axes(infos);
        // Always 3, the number of measure tuples on Axis0. getCell uses it as the row width.
        int measuresCount = axes.getAxes().get(0).getTupleCount();
        this.cellData = new XmlaCellData(measuresCount, createCells(infos));
        // The first member of the first Axis0 tuple, the schema measure. Its property list is
        // reused for both axes in the axes info.
        IXmlaMember member = axes.getAxes().get(0).getTuples().getTuples().get(0).getMember(0);
        // An unchecked cast, which is why the constructor suppresses the warning. It takes the
        // list from XmlaMemberPropertyValues to hold XmlaDimensionProperty elements.
        List<XmlaDimensionProperty> properties = (List<XmlaDimensionProperty>) member.getProperties();
        this.olapInfo = new XmlaOlapInfo(cellData.cellProperties, properties);
    }

    /**
     * Walks the backups in the same order as Axis1, so row i of the cells matches backup member i.
     * With two backups, backup 0 gets ordinals 0 to 2 and backup 1 gets 3 to 5.
     */
    private List<XmlaCell> createCells(M_DeleteBackupInfos infos) {
        List<XmlaCell> cells = new ArrayList<>();
        int ordinal = 0;
        for (M_DeleteBackupInfo info : infos.getInfos()) {
            ordinal = addCells(cells, ordinal, info);
        }
        return cells;
    }

    /**
     * Appends one row of three cells in Axis0 measure order and returns the next free ordinal,
     * which the caller passes on to the next backup.
     */
    private int addCells(List<XmlaCell> cells, int ordinal, M_DeleteBackupInfo info) {
        cells.add(new XmlaCell(ordinal++, info.getSchema()));
        cells.add(new XmlaCell(ordinal++, info.getTimestamp()));
        // The deleted flag becomes the text true or false in the status cell.
        cells.add(new XmlaCell(ordinal++, String.valueOf(info.isDeleted())));
        return ordinal;
    }

    @Override
    public boolean isBlank() {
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

    /**
     * Contains 2 axis: col = measures, row = backups
     */
    static class Axes implements IXmlaAxes {
        /**
         * Index 0 is the measures axis; the outer constructor reads it from that position.
         */
        final ArrayList<IXmlaAxis> axes = new ArrayList<>();

        Axes(M_DeleteBackupInfos infos) {
            axes.add(new Axis("Axis0", createTuplesAxis0()));
            axes.add(new Axis("Axis1", createTuplesAxis1(infos)));
        }

        /**
         * This measure order must match the cell order in addCells: schema, timestamp, status.
         */
        private XmlaTuples createTuplesAxis0() {
            List<XmlaTuple> tuples = new ArrayList<>();
            addMeasure(tuples, "schema");
            addMeasure(tuples, "timestamp");
            addMeasure(tuples, "status");
            return new XmlaTuples(tuples);
        }

        private void addMeasure(List<XmlaTuple> tuples, String name) {
            List<XmlaMember> members = new ArrayList<>();
            // Arguments are hierarchy, level, unique name and caption. For example, status gives
            // the unique name [Measures].[status] and the caption status.
            members.add(new XmlaMember("[Measures].[Measures]", "[Measures].[Measures].[Measures]", "[Measures].[" + name + "]", name));
            tuples.add(new XmlaTuple(members));
        }

        /**
         * One tuple per backup, identified by its position in the list.
         */
        private XmlaTuples createTuplesAxis1(M_DeleteBackupInfos infos) {
            List<XmlaTuple> tuples = new ArrayList<>();
            int ii = 0;
            for (M_DeleteBackupInfo info : infos.getInfos()) {
                addMember(tuples, ii++);
            }
            return new XmlaTuples(tuples);
        }

        private void addMember(List<XmlaTuple> tuples, int index) {
            List<XmlaMember> members = new ArrayList<>();
            // For index 2 the unique name is [Backup].[Backup].[2] and the caption is 2.
            members.add(new XmlaMember("[Backup].[Backup]", "[Backup].[Backup].[Backup]", "[Backup].[Backup].[" + index + "]", ""+index));
            tuples.add(new XmlaTuple(members));
        }

        @Override
        public List<IXmlaAxis> getAxes() {
            return axes;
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
         * Neither axis in this data set is a slicer.
         */
        public boolean isSlicer() {
            return false;
        }
    }

    static class XmlaTuples implements IXmlaTuples {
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

    static class XmlaMember implements IXmlaMember {
        final String memberHierarchyUniqueName;
        final String memberLevelUniqueName;
        final String memberUniqueName;
        final String memberCaption;
        final XmlaMemberPropertyValues propertyValues;

        XmlaMember(String memberHierarchyUniqueName, String memberLevelUniqueName, String memberUniqueName, String memberCaption) {
            this.memberHierarchyUniqueName = memberHierarchyUniqueName;
            this.memberLevelUniqueName = memberLevelUniqueName;
            this.memberUniqueName = memberUniqueName;
            this.memberCaption = memberCaption;
            // Level number 0 matches getLevelNumber. The member's properties and values are both
            // served from this object.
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

    static class XmlaCellData implements IXmlaCellData {

        /**
         * Row width used to turn measure and backup coordinates into a list index.
         */
        final int measuresCount;
        final List<IXmlaCellProperty> cellProperties = new ArrayList<>();
        final List<XmlaCell> cells;

        XmlaCellData(int measuresCount, List<XmlaCell> cells) {
            this.measuresCount = measuresCount;
            // Same two properties, in the order XmlaCell answers them by index: 0 for the ordinal,
            // 1 for the value.
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));
            this.cells = cells;
        }

        @Override
        public int getMaxOrdinal() {
            // With no backups the list is empty and this returns -1.
            return cells.size() - 1;
        }

        @Nullable
        @Override
        public IXmlaCell getCellByOrdinal(int ordinal) {
            // Ordinals equal list positions because createCells numbers them from 0 without gaps.
            // An ordinal outside 0 to getMaxOrdinal makes List.get throw IndexOutOfBoundsException
            // rather than return null.
            return cells.get(ordinal);
        }

        @Nullable
        @Override
        public IXmlaCell getCell(int... coordinates) {
            // Exactly two coordinates are accepted; null or any other length throws instead of
            // returning null. For example, status (measure 2) of backup 1 is at 1 * 3 + 2 = 5.
            if (coordinates == null) {
                throw new RuntimeException("missing Si");
            }
            if (coordinates.length != 2) {
                throw new RuntimeException("inconsistent Si length [" + coordinates.length + "] - expecting 2");
            }
            // Coordinates come as measure index then backup index; the index is coordinates[1] * 3
            // + coordinates[0].
            return cells.get(coordinates[1] * measuresCount + coordinates[0]);
        }
    }

    static class XmlaCell implements IXmlaCell {

        final int ordinal;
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
         * Two properties, matching the cell property list: CELL_ORDINAL, then VALUE.
         */
        public int getPropertyCount() {
            return 2;
        }

        @Override
        public IXmlaPropertyValue getPropertyValue(int propertyIndex) {
            // Index 0 yields the ordinal as a numeric entity; every other index falls through to
            // the string value.
            if (propertyIndex == 0) {
                return new XmlaPropertyValue(new OlapNumericEntity(getOrdinal()));
            }
            return new XmlaPropertyValue(new OlapStringEntity(value));
        }

        public IXmlaPropertyValue getPropertyValue(String propertyName) {
            // Any name other than CELL_ORDINAL, unknown names included, yields the value.
            if (OlapIntrinsicCellProperties.CELL_ORDINAL.getName().equals(propertyName)) {
                return getPropertyValue(0);
            }
            return getPropertyValue(1);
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

    /**
     * IXmlaCubeInfo + IXmlaAxesInfo + IXmlaCellInfo
     */
    static class XmlaOlapInfo implements IXmlaOlapInfo {

        final XmlaCubeInfo cubeInfo = new XmlaCubeInfo();
        final XmlaAxesInfo axesInfo;
        final List<? extends IXmlaCellProperty> cellProperties;

        /**
         * Shares the cell property list with XmlaCellData and builds the axes info from the member
         * properties.
         */
        XmlaOlapInfo(List<? extends IXmlaCellProperty> cellProperties, List<XmlaDimensionProperty> memberProperties) {
            this.cellProperties = cellProperties;
            this.axesInfo = new XmlaAxesInfo(memberProperties);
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
            return new IXmlaCellInfo() {
                @Override
                public List<? extends IXmlaCellProperty> getCellProperties() {
                    return cellProperties;
                }
            };
        }
    }

    /**
     * Single cube named $Monitoring
     */
    static class XmlaCubeInfo implements IXmlaCubeInfo {

        /**
         * getLastUpdate returns a new Date for the moment it is called, not a stored time.
         */
        final IXmlaCube cube = new IXmlaCube() {
            @Override
            public String getName() {
                return "$Monitoring";
            }

            @Override
            public Date getLastUpdate() {
                return new Date();
            }
        };

        @Override
        public List<IXmlaCube> getCubes() {
            // A fixed-size list holding the one cube.
            return Arrays.asList(cube);
        }
    }

    /**
     * Contains 2 axis info named Axis0, Axis1
     */
    static class XmlaAxesInfo implements IXmlaAxesInfo {
        final List<XmlaAxisInfo> info = new ArrayList<>();

        /**
         * Both axes reuse one property list, the one taken from the first measure member.
         */
        XmlaAxesInfo(List<XmlaDimensionProperty> properties) {
            info.add(new XmlaAxisInfo("Axis0", new XmlaHierarchyInfo("[Measures].[Measures]", properties)));
            info.add(new XmlaAxisInfo("Axis1", new XmlaHierarchyInfo("[Backup].[Backup]", properties)));
        }

        /**
         * Two axis infos are always added in the constructor, so this never reports empty.
         */
        public boolean isEmpty() {
            return false;
        }

        @Override
        public List<? extends IXmlaAxisInfo> getAxisInfo() {
            return info;
        }
    }

    /**
     * Contains one single axis hierarchy info
     */
    static class XmlaAxisInfo implements IXmlaAxisInfo {
        final String name;
        final List<XmlaHierarchyInfo> infos = new ArrayList<>();

        /**
         * Each axis carries exactly one hierarchy info.
         */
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

    static class XmlaHierarchyInfo implements IXmlaHierarchyInfo {
        final String uniqueName;
        final List<XmlaDimensionProperty> properties;

        /**
         * Keeps the given list itself, so both hierarchy infos share one property list.
         */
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
}
