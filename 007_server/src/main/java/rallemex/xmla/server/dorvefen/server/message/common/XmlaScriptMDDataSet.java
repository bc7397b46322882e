/*
 * Exposes a list of script statement results as a two-axis multidimensional dataset. Axis 0 holds
 * two fixed measures, "type" and "details". Axis 1 holds one member for each result, numbered from
 * 0. The cell list stores each result's type and details side by side in row-major order, so a
 * cell's ordinal is its row times two plus its column. The axes must be built before the cell data
 * and OLAP info, because both read their shape and member properties from axis 0.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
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

public class XmlaScriptMDDataSet implements IXmlaMDDataSet {
    private final Axes axes;
    private final XmlaCellData cellData;
    private final XmlaOlapInfo olapInfo;

    @SuppressWarnings("unchecked")
    public XmlaScriptMDDataSet(CdBabylonService babylon, List<OlapResStatementDataSet> results) {
        this.axes = new Axes(babylon, results);
        // Axis 0 always carries exactly two tuples, so this gives 2. That value becomes the row
        // width that getCell uses to turn coordinates into an ordinal.
        int measuresCount = this.axes.getAxes().get(0).getTupleCount();

        this.cellData = new XmlaCellData(measuresCount, createCells(babylon, results));
        // Axis 0 is never empty, so this lookup also works when results is empty. The properties
        // of this first Measures member are used as the dimension properties for both axes in the
        // OLAP info.
        IXmlaMember member = this.axes.getAxes().get(0).getTuples().getTuples().get(0).getMember(0);
        List<XmlaDimensionProperty> properties = (List<XmlaDimensionProperty>) member.getProperties();
        this.olapInfo = new XmlaOlapInfo(cellData.cellProperties, properties);
    }

    /**
     * The running ordinal is carried from one result to the next, and each result adds two cells.
     * For two results, the ordinals are 0 (type of result 0), 1 (details of result 0), 2 (type of
     * result 1) and 3 (details of result 1).
     */
    private List<XmlaCell> createCells(CdBabylonService babylon, List<OlapResStatementDataSet> results) {
        List<XmlaCell> cells = new ArrayList<>();
        int ordinal = 0;

        for (OlapResStatementDataSet result : results) {
            // The script info is converted here for each result; Axes only counts the results and
            // never reads their contents.
            OlapResScriptInfo details = result.asScriptResultInfo(babylon);
            ordinal = addCells(cells, ordinal, details);
        }

        return cells;
    }

    /**
     * Type must be added before details, to match the measure order on axis 0. Swapping the two
     * lines would put each value under the wrong column.
     */
    private int addCells(List<XmlaCell> cells, int ordinal, OlapResScriptInfo details) {
        cells.add(new XmlaCell(ordinal++, details.getType()));
        cells.add(new XmlaCell(ordinal++, details.getDetails()));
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
     * Axis 0 holds the columns (the two measures) and axis 1 holds the rows (one per result), in
     * that list order.
     */
    static class Axes implements IXmlaAxes {
        final ArrayList<IXmlaAxis> axes = new ArrayList<>();

        Axes(CdBabylonService babylon, List<OlapResStatementDataSet> results) {
            axes.add(new Axis("Axis0", createTuplesAxis0()));
            axes.add(new Axis("Axis1", createTuplesAxis1(babylon, results)));
        }

        private XmlaTuples createTuplesAxis0() {
            List<XmlaTuple> tuples = new ArrayList<>();
            addMeasure(tuples, "type");
            addMeasure(tuples, "details");
            return new XmlaTuples(tuples);
        }

        private void addMeasure(List<XmlaTuple> tuples, String name) {
            List<XmlaMember> members = new ArrayList<>();
            members.add(new XmlaMember("[Measures].[Measures]", "[Measures].[Measures].[Measures]",
                    "[Measures].[" + name + "]", name));
            tuples.add(new XmlaTuple(members));
        }

        /**
         * Only the number of results is used here, so each row member is identified by its
         * position. For three results, the unique names run from [Script].[Script].[0] to
         * [Script].[Script].[2], with the captions "0", "1" and "2".
         */
        private XmlaTuples createTuplesAxis1(CdBabylonService babylon, List<OlapResStatementDataSet> results) {
            List<XmlaTuple> tuples = new ArrayList<>();
            int ii = 0;
            for (OlapResStatementDataSet result : results) {
                addMember(tuples, ii++);
            }
            return new XmlaTuples(tuples);
        }

        private void addMember(List<XmlaTuple> tuples, int index) {
            List<XmlaMember> members = new ArrayList<>();
            members.add(new XmlaMember("[Script].[Script]", "[Script].[Script].[Script]",
                    "[Script].[Script].[" + index + "]", "" + index));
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
     * Each member sits at level 0. Its property values are built from the same hierarchy, level,
     * unique name and caption strings that the getters return.
     */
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
            this.propertyValues = new XmlaMemberPropertyValues(memberHierarchyUniqueName, memberLevelUniqueName, 0, memberUniqueName, memberCaption);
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

        /**
         * Members carry no display info and report an empty string.
         */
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
     * Cell properties are listed as CELL_ORDINAL and then VALUE. That order matches the property
     * indexes 0 and 1 that XmlaCell.getPropertyValue answers.
     */
    static class XmlaCellData implements IXmlaCellData {
        final int measuresCount;

        final List<IXmlaCellProperty> cellProperties = new ArrayList<>();
        final List<XmlaCell> cells;

        XmlaCellData(int measuresCount, List<XmlaCell> cells) {
            this.measuresCount = measuresCount;
            this.cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
            this.cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));
            this.cells = cells;
        }

        @Override
        public int getMaxOrdinal() {
            return cells.size() - 1;
        }

        @Override
        @Nullable
        public IXmlaCell getCellByOrdinal(int ordinal) {
            return cells.get(ordinal);
        }

        @Override
        @Nullable
        public IXmlaCell getCell(int... coordinates) {
            if (coordinates == null)
                throw new RuntimeException("missing Si"); //$NON-NLS-1$

            if (coordinates.length != 2)
                throw new RuntimeException("inconsistent Si length [" + coordinates.length + "] - expecting 2"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$

            // Row-major lookup: with measuresCount 2, coordinates (1, 3) give ordinal 3*2+1 = 7.
            // Out-of-range values throw from the list.
            return cells.get(coordinates[1] * measuresCount + coordinates[0]);
        }
    }

    /**
     * Every cell has the same two properties: its ordinal, and one string taken from either the
     * type or the details of a script result.
     */
    static class XmlaCell implements IXmlaCell {
        final int ordinal;
        final String value;

        XmlaCell(int ordinal, String values) {
            this.ordinal = ordinal;
            this.value = values;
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
            // Index 0 yields the ordinal as a number. Every other index, including negative values
            // or values of 2 or more, yields the string value.
            if (propertyIndex == 0)
                return new XmlaPropertyValue(new OlapNumericEntity(getOrdinal()));

            return new XmlaPropertyValue(new OlapStringEntity(value));
        }

        public IXmlaPropertyValue getPropertyValue(String propertyName) {
            // Any name that does not match the cell ordinal property, including null, yields the
            // string value.
            if (OlapIntrinsicCellProperties.CELL_ORDINAL.getName().equals(propertyName))
                return getPropertyValue(0);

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
     * The axes info is built from the member properties passed in. The cube info is fixed.
     */
    static class XmlaOlapInfo implements IXmlaOlapInfo {
        final XmlaCubeInfo cubeInfo = new XmlaCubeInfo();
        final XmlaAxesInfo axesInfo;

        final List<? extends IXmlaCellProperty> cellProperties;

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
            // Each call returns a new wrapper, but every wrapper exposes the same cell property
            // list.
            return new IXmlaCellInfo() {
                @Override
                public List<? extends IXmlaCellProperty> getCellProperties() {
                    return cellProperties;
                }
            };
        }
    }

    static class XmlaCubeInfo implements IXmlaCubeInfo {
        /**
         * The cube name is the constant "$Monitoring", and getLastUpdate returns the current time
         * on every call.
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
            // Each call builds a new fixed-size list that holds the single cube.
            return Arrays.asList(cube);
        }
    }

    static class XmlaAxesInfo implements IXmlaAxesInfo {
        final List<XmlaAxisInfo> info = new ArrayList<>();

        XmlaAxesInfo(List<XmlaDimensionProperty> properties) {
            // Both hierarchy infos share one property list, taken from the first Measures member,
            // so any change to it shows on both axes.
            info.add(new XmlaAxisInfo("Axis0", new XmlaHierarchyInfo("[Measures].[Measures]", properties)));
            info.add(new XmlaAxisInfo("Axis1", new XmlaHierarchyInfo("[Script].[Script]", properties)));
        }

        public boolean isEmpty() {
            return false;
        }

        @Override
        public List<? extends IXmlaAxisInfo> getAxisInfo() {
            return info;
        }
    }

    static class XmlaAxisInfo implements IXmlaAxisInfo {
        final String name;
        final List<XmlaHierarchyInfo> infos = new ArrayList<>();

        /**
         * Each axis carries exactly one hierarchy, so isEmpty is always false here.
         */
        XmlaAxisInfo(String name, XmlaHierarchyInfo info) {
            this.name = name;
            this.infos.add(info);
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
