/*
 * Exposes a list of schema partitions as a multidimensional XMLA data set with two axes. Axis0
 * holds three fixed measures (cube, facts, partition). Axis1 holds one member per partition,
 * numbered from zero in iteration order. The constructor builds the axes first, reads the measure
 * count from Axis0, and then builds the cells in the same partition order, so a cell's ordinal is
 * partitionIndex * 3 + measureIndex. The olap info reuses the cell data's property list and the
 * first measure member's dimension properties, which both axes' hierarchy info then share.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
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

public class XmlaListSchemaPartitionManagementMDDataSet implements IXmlaMDDataSet {

    private final Axes axes;
    private final XmlaCellData cellData;
    private final XmlaOlapInfo olapInfo;

    /**
     * The input is iterated twice, once for Axis1 and once for the cells. It must yield the same
     * partitions in the same order both times, or Axis1 members and cell rows fall out of step.
     */
    public XmlaListSchemaPartitionManagementMDDataSet(Iterable<OlapSchemaPartitionInformation> infos) {
        axes = new Axes(infos);
        // Axis0 always has three tuples, so measuresCount is 3 whatever the input; it is the row
        // stride used by getCell.
        int measuresCount = axes.getAxes().get(0).getTupleCount();
        cellData = new XmlaCellData(measuresCount, createCells(infos));
        // Axis0 is never empty, so this lookup also works for an empty partition list; these
        // properties are later handed to both axes' hierarchy info in XmlaOlapInfo.
        IXmlaMember member = axes.getAxes().get(0).getTuples().getTuples().get(0).getMember(0);
        List<XmlaDimensionProperty> properties = (List<XmlaDimensionProperty>) member.getProperties();
        olapInfo = new XmlaOlapInfo(cellData.cellProperties, properties);
    }

    /**
     * Cells are laid out row by row: all three values of one partition, then the next, with
     * ordinals running on across partitions; an empty input gives an empty list.
     */
    private List<XmlaCell> createCells(Iterable<OlapSchemaPartitionInformation> infos) {
        List<XmlaCell> cells = new ArrayList<>();
        int ordinal = 0;
        for (OlapSchemaPartitionInformation info : infos) {
            ordinal = addCells(cells, ordinal, info);
        }
        return cells;
    }

    /**
     * Appends one row in Axis0 order (cube, facts, partition name) and returns the next free
     * ordinal; e.g. called with ordinal 3 for the second partition, it writes ordinals 3, 4 and 5
     * and returns 6. This order must match the addMeasure calls in createTuplesAxis0.
     */
    private int addCells(List<XmlaCell> cells, int ordinal, OlapSchemaPartitionInformation info) {
        cells.add(new XmlaCell(ordinal++, info.getCube()));
        cells.add(new XmlaCell(ordinal++, info.getFacts()));
        cells.add(new XmlaCell(ordinal++, info.getName()));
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
     * Holds exactly two axes in list order, Axis0 for the measures and Axis1 for the partitions;
     * the outer constructor's get(0) relies on this order.
     */
    static class Axes implements IXmlaAxes {

        final ArrayList<IXmlaAxis> axes = new ArrayList<>();


        Axes(Iterable<OlapSchemaPartitionInformation> infos) {
            axes.add(new Axis("Axis0", createTuplesAxis0()));
            axes.add(new Axis("Axis1", createTuplesAxis1(infos)));
        }

        /**
         * Fixed measure set; its size sets measuresCount and its order must match addCells.
         */
        private XmlaTuples createTuplesAxis0() {
            List<XmlaTuple> tuples = new ArrayList<>();
            addMeasure(tuples, "cube");
            addMeasure(tuples, "facts");
            addMeasure(tuples, "partition");
            return new XmlaTuples(tuples);
        }

        /**
         * Each tuple has one member on the Measures hierarchy; e.g. the name facts gives the
         * unique name [Measures].[facts] and the caption facts.
         */
        private void addMeasure(List<XmlaTuple> tuples, String name) {
            List<XmlaMember> members = new ArrayList<>();
            members.add(new XmlaMember("[Measures].[Measures]",
                    "[Measures].[Measures].[Measures]",
                    "[Measures].[" + name + "]",
                    name));
            tuples.add(new XmlaTuple(members));
        }

        /**
         * Only the number of partitions matters here: each one adds a member keyed by its
         * zero-based position, not by any field of the partition.
         */
        private XmlaTuples createTuplesAxis1(Iterable<OlapSchemaPartitionInformation> infos) {
            List<XmlaTuple> tuples = new ArrayList<>();
            int index = 0;
            for (OlapSchemaPartitionInformation info : infos) {
                addMember(tuples, index++);
            }
            return new XmlaTuples(tuples);
        }

        /**
         * For index 2 this gives the unique name [Partition].[Partition].[2] and the caption 2, so
         * the Axis1 position equals the row used in cell ordinals.
         */
        private void addMember(List<XmlaTuple> tuples, int index) {
            List<XmlaMember> members = new ArrayList<>();
            members.add(new XmlaMember("[Partition].[Partition]",
                    "[Partition].[Partition].[Partition]",
                    "[Partition].[Partition].[" + index + "]",
                    "" + index));
            tuples.add(new XmlaTuple(members));
        }

        @Override
        public List<IXmlaAxis> getAxes() {
            return axes;
        }
    }

    /**
     * A named, non-slicer axis over a fixed tuple list; hasTuples is false for Axis1 when no
     * partitions were given.
     */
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

    /**
     * getMember passes the index to List.get, so an index outside the member list throws
     * IndexOutOfBoundsException.
     */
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

    /**
     * A member at level 0 whose dimension properties and values come from an
     * XmlaMemberPropertyValues built from the same names and caption.
     */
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
            // The level number 0 passed here matches what getLevelNumber returns.
            propertyValues = new XmlaMemberPropertyValues(memberHierarchyUniqueName,
                    memberLevelUniqueName,
                    0,
                    memberUniqueName,
                    memberCaption);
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

    /**
     * Stores cells in ordinal order, so both lookups are plain list indexing. The two cell
     * properties, CELL_ORDINAL then VALUE, fix the index order that XmlaCell.getPropertyValue(int)
     * answers.
     */
    static class XmlaCellData implements IXmlaCellData {

        final int measuresCount;
        final List<IXmlaCellProperty> cellProperties = new ArrayList<>();
        final List<XmlaCell> cells;


        XmlaCellData(int measuresCount, List<XmlaCell> cells) {
            this.measuresCount = measuresCount;
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));
            this.cells = cells;
        }

        /**
         * Returns -1 when there are no partitions.
         */
        @Override
        public int getMaxOrdinal() {
            return cells.size() - 1;
        }

        @Override
        public @Nullable IXmlaCell getCellByOrdinal(int ordinal) {
            return cells.get(ordinal);
        }

        /**
         * Coordinates are (measure on Axis0, partition on Axis1); e.g. (2, 1) maps to 1 * 3 + 2 =
         * 5, the partition name of the second partition. Exactly two coordinates are required, and
         * a null or other-length array throws.
         */
        @Override
        public @Nullable IXmlaCell getCell(int... coordinates) {
            if (coordinates == null) {
                throw new RuntimeException("missing Si");
            }
            if (coordinates.length != 2) {
                throw new RuntimeException("inconsistent Si length [" + coordinates.length + "] - expecting 2");
            }
            return cells.get(coordinates[1] * measuresCount + coordinates[0]);
        }

    }

    /**
     * A single text cell: property index 0 is its ordinal as a number, and any other index is its
     * text value.
     */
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

        public int getPropertyCount() {
            return 2;
        }

        @Override
        public IXmlaPropertyValue getPropertyValue(int propertyIndex) {
            if (propertyIndex == 0) {
                return new XmlaPropertyValue(new OlapNumericEntity(getOrdinal()));
            }
            return new XmlaPropertyValue(new OlapStringEntity(value));
        }

        /**
         * Any name other than CELL_ORDINAL's, including unknown names, yields the value.
         */
        public IXmlaPropertyValue getPropertyValue(String propertyName) {
            if (OlapIntrinsicCellProperties.CELL_ORDINAL.getName().equals(propertyName)) {
                return getPropertyValue(0);
            }
            return getPropertyValue(1);
        }

        /**
         * Cells never report an error, so getError returns null.
         */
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
     * The cell properties are the same list instance as XmlaCellData's, so the olap info and the
     * cells describe the same two properties.
     */
    static class XmlaOlapInfo implements IXmlaOlapInfo {

        final XmlaCubeInfo cubeInfo = new XmlaCubeInfo();
        final XmlaAxesInfo axesInfo;
        final List<? extends IXmlaCellProperty> cellProperties;


        XmlaOlapInfo(List<? extends IXmlaCellProperty> cellProperties,
                     List<XmlaDimensionProperty> memberProperties) {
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

        /**
         * Returns a new wrapper on each call over the shared property list.
         */
        @Override
        public IXmlaCellInfo getCellInfo() {
            return new IXmlaCellInfo() {
                @Override
                public List<? extends IXmlaCellProperty> getCellProperties() {
                    return XmlaOlapInfo.this.cellProperties;
                }
            };
        }

    }

    /**
     * Reports a single cube named $Monitoring; its last update is the current time, taken anew on
     * each call.
     */
    static class XmlaCubeInfo implements IXmlaCubeInfo {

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
            // Arrays.asList gives a fixed-size list, so callers cannot add cubes to it.
            return Arrays.asList(cube);
        }
    }

    /**
     * Axis info in the same order as Axes: Axis0 on the Measures hierarchy and Axis1 on the
     * Partition hierarchy, both with the same property list.
     */
    static class XmlaAxesInfo implements IXmlaAxesInfo {

        final List<XmlaAxisInfo> info = new ArrayList<>();


        XmlaAxesInfo(List<XmlaDimensionProperty> properties) {
            info.add(new XmlaAxisInfo("Axis0", new XmlaHierarchyInfo("[Measures].[Measures]", properties)));
            info.add(new XmlaAxisInfo("Axis1", new XmlaHierarchyInfo("[Partition].[Partition]", properties)));
        }

        public boolean isEmpty() {
            return false;
        }

        @Override
        public List<? extends IXmlaAxisInfo> getAxisInfo() {
            return info;
        }
    }

    /**
     * Each axis built by XmlaAxesInfo gets exactly one hierarchy, so isEmpty is false for those
     * instances.
     */
    static class XmlaAxisInfo implements IXmlaAxisInfo {

        final String name;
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

    static class XmlaHierarchyInfo implements IXmlaHierarchyInfo {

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
}
