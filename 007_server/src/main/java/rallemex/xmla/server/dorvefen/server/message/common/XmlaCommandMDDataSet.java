/*
 * An IXmlaMDDataSet that holds no data: no cubes, no axes, no axis info and no cells. The cell
 * info still lists the CELL_ORDINAL and VALUE properties. CellData builds that property list, and
 * the constructor hands the same list object to OlapInfo, so both report one shared list. isBlank
 * still returns false.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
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
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.IXmlaOlapInfo;
import rallemex.xmla.server.dorvefen.mddataset.XmlaCellProperty;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaCommandMDDataSet implements IXmlaMDDataSet {

    private final OlapInfo olapInfo;
    private final Axes axes;
    /**
     * Initialised at its declaration, so it exists before the constructor body reads its property
     * list.
     */
    private final CellData cellData = new CellData();

    public XmlaCommandMDDataSet() {
        // OlapInfo keeps a reference to the list, not a copy, so cell info and cell data always
        // agree on the properties.
        this.olapInfo = new OlapInfo(cellData.cellProperties);
        this.axes = new Axes();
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

    static class OlapInfo implements IXmlaOlapInfo {

        private List<? extends IXmlaCellProperty> cellProperties;

        public OlapInfo(List<? extends IXmlaCellProperty> cellProperties) {
            this.cellProperties = cellProperties;
        }

        @Override
        public IXmlaCubeInfo getCubeInfo() {
            // Each call returns a new anonymous cube info whose cube list is a fresh empty
            // ArrayList.
            return new IXmlaCubeInfo() {
                @Override
                public List<IXmlaCube> getCubes() {
                    return new ArrayList<>();
                }
            };
        }

        @Override
        public IXmlaAxesInfo getAxesInfo() {
            return new IXmlaAxesInfo() {
                @Override
                public List<IXmlaAxisInfo> getAxisInfo() {
                    return new ArrayList<>();
                }

                // Matches the empty axis-info list returned just above.
                public boolean isEmpty() {
                    return true;
                }
            };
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

    static class Axes implements IXmlaAxes {

        private final ArrayList<IXmlaAxis> axes;

        public Axes() {
            this.axes = new ArrayList<>();
        }

        @Override
        public List<IXmlaAxis> getAxes() {
            return axes;
        }
    }

    /**
     * Holds no cells. getMaxOrdinal returns -1, one below the first ordinal 0, and both lookups
     * return null whatever ordinal or coordinates are passed.
     */
    static class CellData implements IXmlaCellData {

        private final List<IXmlaCellProperty> cellProperties = new ArrayList<>();

        public CellData() {
            // List positions follow insertion order: CELL_ORDINAL at index 0, VALUE at index 1.
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
            cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));
        }

        @Override
        public int getMaxOrdinal() {
            return -1;
        }

        @Nullable
        @Override
        public IXmlaCell getCellByOrdinal(int ordinal) {
            return null;
        }

        @Nullable
        @Override
        public IXmlaCell getCell(int... coordinates) {
            return null;
        }
    }
}
