/*
 * Builds an in-memory two-axis multidimensional result that lists the loaded schemas. Axis0 holds
 * one measure tuple per column label, Axis1 holds one tuple per schema numbered from 0, and the
 * cells hold every schema's values row by row in the same column order. The constructor builds the
 * axes first, reads Axis0's tuple count as the row width for cell lookup, then reuses the first
 * Axis0 member's property list to describe both axes in the OLAP info. Every value, times
 * included, is carried as a string with two cell properties: ordinal and value.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationEx;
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

public class XmlaListSchemaManagementMDDataSet implements IXmlaMDDataSet {

    private final Axes axes;
    private final XmlaCellData cellData;
    private final XmlaOlapInfo olapInfo;

    /**
     * The unchecked cast assumes the member's property list holds XmlaDimensionProperty instances;
     * Java does not check element types at the cast, so a different element type would fail later,
     * where an element is used as XmlaDimensionProperty.
     */
    @SuppressWarnings("unchecked")
    public XmlaListSchemaManagementMDDataSet(Iterable<OlapSchemaInformationEx> loadedSchemaInfos, boolean extended) {
        this.axes = new Axes(loadedSchemaInfos, extended);

        // The row width is 8 when extended and 4 otherwise, taken from the axis so that getCell's
        // row * measuresCount arithmetic matches the number of cells createCells writes per
        // schema.
        int measuresCount = this.axes.getAxes().get(0).getTupleCount();

        this.cellData = new XmlaCellData(measuresCount, createCells(loadedSchemaInfos, extended));

        // Axis0 always has at least four measure tuples, so index 0 exists even when no schema is
        // loaded; this member's property list is then shared by both axes' hierarchy info.
        IXmlaMember            member     = this.axes.getAxes().get(0).getTuples().getTuples().get(0).getMember(0);
        List<XmlaDimensionProperty> properties = (List<XmlaDimensionProperty>) member.getProperties();

        this.olapInfo = new XmlaOlapInfo(cellData.cellProperties, properties);
    }

    /**
     * Flattens the schemas into row-major cells whose ordinals keep counting across schemas rather
     * than restarting per row. For example, with extended false and two schemas, the second
     * schema's Name gets ordinal 4 and its data update time gets ordinal 7. An empty iterable
     * gives an empty list.
     */
    private List<XmlaCell> createCells(Iterable<OlapSchemaInformationEx> loadedSchemaInfos, boolean extended) {
        List<XmlaCell> cells   = new ArrayList<>();
        int    ordinal = 0;

        for (final OlapSchemaInformationEx loadedSchemaInfo : loadedSchemaInfos) {
            // The order of these adds must match the labels in createTuplesAxis0 for the same
            // flag; otherwise values land under the wrong column.
            if (extended) {
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getStatus()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getName()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getFactoryFileName()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getRefreshTimeStart_UTC()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getRefreshTimeEnd_UTC()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getDataUpdateTimeEnd_UTC()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getErrorTime_UTC()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getError()));
            } else {
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getName()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getFactoryFileName()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getRefreshTimeEnd_UTC()));
                cells.add(new XmlaCell(ordinal++, loadedSchemaInfo.getDataUpdateTimeEnd_UTC()));
            }
        }

        return cells;
    }

    /**
     * A result is reported as non-blank even with no schemas, because the measure axis and OLAP
     * info are still populated.
     */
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
     * Holds the measure axis first and the schema axis second; the outer constructor relies on
     * index 0 being the measure axis.
     */
    static class Axes implements IXmlaAxes {

        final ArrayList<IXmlaAxis> axes;

        Axes(Iterable<OlapSchemaInformationEx> loadedSchemaInfos, boolean extended) {
            this.axes = new ArrayList<>();

            this.axes.add(new Axis("Axis0", createTuplesAxis0(extended)));
            // The schema iterable is walked here and again in createCells, so it must yield the
            // same schemas in the same order both times for rows to line up with Axis1 tuples.
            this.axes.add(new Axis("Axis1", createTuplesAxis1(loadedSchemaInfos)));
        }

        /**
         * Chooses the column labels for the measure axis; the non-extended labels RefreshTimeUTC
         * and UpdateDataTimeUTC head the columns that hold the refresh end and data update end
         * times.
         */
        private XmlaTuples createTuplesAxis0(boolean extended) {
            List<XmlaTuple> tuples = new ArrayList<>();

            if (extended) {
                addMeasure(tuples, "Status");
                addMeasure(tuples, "Name");
                addMeasure(tuples, "Factory");
                addMeasure(tuples, "RefreshTimeStartUTC");
                addMeasure(tuples, "RefreshTimeEndUTC");
                addMeasure(tuples, "UpdateDataTimeEndUTC");
                addMeasure(tuples, "ErrorTimeUTC");
                addMeasure(tuples, "ErrorMessage");
            } else {
                addMeasure(tuples, "Name");
                addMeasure(tuples, "Factory");
                addMeasure(tuples, "RefreshTimeUTC");
                addMeasure(tuples, "UpdateDataTimeUTC");
            }

            return new XmlaTuples(tuples);
        }

        /**
         * Each measure becomes a one-member tuple whose unique name is built from the label, e.g.
         * "Name" gives "[Measures].[Name]" with caption "Name".
         */
        private void addMeasure(List<XmlaTuple> tuples, String name) {
            List<XmlaMember> members = new ArrayList<>();

            members.add(new XmlaMember(
                    "[Measures].[Measures]",
                    "[Measures].[Measures].[Measures]",
                    "[Measures].[" + name + "]",
                    name
            ));

            tuples.add(new XmlaTuple(members));
        }

        /**
         * Only the number of schemas matters here; each row member is named by its position, so
         * the third schema becomes "[Schema].[Schema].[2]" with caption "2".
         */
        private XmlaTuples createTuplesAxis1(Iterable<OlapSchemaInformationEx> loadedSchemaInfos) {
            List<XmlaTuple> tuples = new ArrayList<>();

            int i = 0;

            for (final OlapSchemaInformationEx ignored : loadedSchemaInfos) {
                List<XmlaMember> members = new ArrayList<>();

                members.add(new XmlaMember(
                        "[Schema].[Schema]",
                        "[Schema].[Schema].[Schema]",
                        "[Schema].[Schema].[" + i + "]",
                        "" + i
                ));

                tuples.add(new XmlaTuple(members));

                ++i;
            }

            return new XmlaTuples(tuples);
        }

        @Override
        public List<IXmlaAxis> getAxes() {
            return this.axes;
        }
    }

    static class Axis implements IXmlaAxis {

        final String     name;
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
            // Axis1 has no tuples when the schema iterable is empty, while Axis0 always has some.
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
         * Neither axis built here is a slicer axis.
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

    /**
     * A member at level 0 of a single-level hierarchy with no display info; its property values
     * are derived from the same names passed to the constructor.
     */
    static class XmlaMember implements IXmlaMember {


        final String                   memberHierarchyUniqueName;
        final String                   memberLevelUniqueName;
        final String                   memberUniqueName;
        final String                   memberCaption;
        final XmlaMemberPropertyValues propertyValues;

        XmlaMember(
                String memberHierarchyUniqueName,
                String memberLevelUniqueName,
                String memberUniqueName,
                String memberCaption
        ) {
            this.memberHierarchyUniqueName = memberHierarchyUniqueName;
            this.memberLevelUniqueName = memberLevelUniqueName;
            this.memberUniqueName = memberUniqueName;
            this.memberCaption = memberCaption;

            // The level number 0 passed here matches getLevelNumber.
            this.propertyValues = new XmlaMemberPropertyValues(
                    memberHierarchyUniqueName,
                    memberLevelUniqueName,
                    0,
                    memberUniqueName,
                    memberCaption
            );
        }

        @Override
        public String getHierarchyUniqueName() {
            return this.memberHierarchyUniqueName;
        }

        public String getLevelUniqueName() {
            return this.memberLevelUniqueName;
        }

        public int getLevelNumber() {
            return 0;
        }

        public String getUniqueName() {
            return this.memberUniqueName;
        }

        public String getCaption() {
            return this.memberCaption;
        }

        public String getDisplayInfo() {
            return "";
        }

        @Override
        public List<? extends IXmlaDimensionProperty> getProperties() {
            return this.propertyValues.getProperties();
        }

        @Override
        public List<? extends IXmlaPropertyValue> getValues() {
            return this.propertyValues.getValues();
        }
    }

    /**
     * Pairs the flat cell list with the row width needed to turn {column, row} coordinates into an
     * ordinal.
     */
    static class XmlaCellData implements IXmlaCellData {

        final int                      measuresCount;
        /**
         * This list object is also handed to XmlaOlapInfo, so the cell info reports exactly these
         * properties.
         */
        final List<IXmlaCellProperty>  cellProperties;
        final List<XmlaCell> cells;

        XmlaCellData(int measuresCount, List<XmlaCell> cells) {
            this.cellProperties = new ArrayList<>();
            this.measuresCount = measuresCount;

            // The order CELL_ORDINAL then VALUE matches XmlaCell.getPropertyValue, where index 0
            // is the ordinal and any other index is the value.
            this.cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
            this.cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));

            this.cells = cells;
        }

        /**
         * With no schemas the cell list is empty and this returns -1.
         */
        @Override
        public int getMaxOrdinal() {
            return cells.size() - 1;
        }

        /**
         * Cells are stored in ordinal order starting at 0, so the ordinal doubles as the list
         * index; an out-of-range ordinal throws IndexOutOfBoundsException from List.get rather
         * than returning null.
         */
        @Override
        @Nullable
        public IXmlaCell getCellByOrdinal(int ordinal) {
            return cells.get(ordinal);
        }

        @Override
        @Nullable
        public IXmlaCell getCell(int... coordinates) {
            // Coordinates are {column, row}: the measure index on Axis0 and the schema index on
            // Axis1.
            if (coordinates == null) {
                throw new RuntimeException("missing Si");
            }

            if (coordinates.length != 2) {
                throw new RuntimeException("inconsistent Si length [" + coordinates.length + "] - expecting 2");
            }

            // The ordinal is row * measuresCount + column. For example, with 4 measures,
            // coordinates {1, 2} give 2*4+1 = 9, the Factory value of the third schema. No bounds
            // check is made on the column, so a column of measuresCount or more silently reads the
            // next row.
            return cells.get(coordinates[1] * measuresCount + coordinates[0]);
        }
    }

    /**
     * A cell with a fixed set of two properties, its ordinal and its string value; it never
     * reports an error.
     */
    static class XmlaCell implements IXmlaCell {

        final int                ordinal;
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

        /**
         * Index 0 yields the ordinal as a number; every other index, including out-of-range ones,
         * yields the string value.
         */
        @Override
        public IXmlaPropertyValue getPropertyValue(int propertyIndex) {
            if (propertyIndex == 0) {
                return new XmlaPropertyValue(new OlapNumericEntity(getOrdinal()));
            }

            return new XmlaPropertyValue(new OlapStringEntity(value));
        }

        /**
         * Only the CELL_ORDINAL name selects the ordinal; any other name, known or not, returns
         * the value.
         */
        public IXmlaPropertyValue getPropertyValue(String propertyName) {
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
     * Bundles the fixed cube description, the per-axis hierarchy info and the cell property list
     * shared with the cell data.
     */
    static class XmlaOlapInfo implements IXmlaOlapInfo {

        final XmlaCubeInfo                               cubeInfo;
        final XmlaAxesInfo                               axesInfo;
        final List<? extends IXmlaCellProperty>          cellProperties;

        XmlaOlapInfo(List<? extends IXmlaCellProperty> cellProperties, List<XmlaDimensionProperty> memberProperties) {
            this.cubeInfo = new XmlaCubeInfo();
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

        /**
         * A new wrapper is created on each call, but all of them return the same shared property
         * list.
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
     * Describes a single cube named "$Monitoring".
     */
    static class XmlaCubeInfo implements IXmlaCubeInfo {

        final IXmlaCube cube;

        XmlaCubeInfo() {
            this.cube = new IXmlaCube() {

                @Override
                public String getName() {
                    return "$Monitoring";
                }

                // The last update time is the current time at each call, not a stored time.
                @Override
                public Date getLastUpdate() {
                    return new Date();
                }
            };
        }

        @Override
        public List<IXmlaCube> getCubes() {
            // A new fixed-size list wrapping the same cube is built on each call.
            return Arrays.asList(cube);
        }
    }

    /**
     * Axis info for both axes, with hierarchy unique names matching those given to the members on
     * each axis; both axes share one property list object.
     */
    static class XmlaAxesInfo implements IXmlaAxesInfo {

        final List<XmlaAxisInfo> info;

        XmlaAxesInfo(List<XmlaDimensionProperty> properties) {
            this.info = new ArrayList<>();

            this.info.add(new XmlaAxisInfo("Axis0", new XmlaHierarchyInfo("[Measures].[Measures]", properties)));
            this.info.add(new XmlaAxisInfo("Axis1", new XmlaHierarchyInfo("[Schema].[Schema]", properties)));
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
     * Each axis carries exactly one hierarchy, so isEmpty is false for every instance built here.
     */
    static class XmlaAxisInfo implements IXmlaAxisInfo {

        final String               name;
        final List<XmlaHierarchyInfo> infos;

        XmlaAxisInfo(String name, XmlaHierarchyInfo info) {
            this.name = name;
            this.infos = new ArrayList<>();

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

        final String           uniqueName;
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
