/*
 * Fixed multidimensional result for schema-management replies, with no cubes, no axes and at most
 * one cell. With a non-null status, the cell at ordinal 0 carries CELL_ORDINAL 0 and VALUE equal
 * to the status; with a null status there is no cell at all. CellData builds the two cell-property
 * descriptors, and OlapInfo is handed that same list, so the declared properties and the cell's
 * values line up by index.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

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
import rallemex.xmla.model.mddataset.IXmlaError;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.IXmlaOlapInfo;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.server.dorvefen.mddataset.XmlaCellProperty;
import rallemex.xmla.server.dorvefen.mddataset.XmlaPropertyValue;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaSchemaManagementMDDataSet implements IXmlaMDDataSet {
    private final OlapInfo olapInfo;
    private final Axes axes;
    private final CellData cellData;

    public XmlaSchemaManagementMDDataSet() {
        // A null status gives cell data with no cell and a max ordinal of -1.
        this(null);
    }

    public XmlaSchemaManagementMDDataSet(@Nullable String status) {
        // CellData is built first because OlapInfo takes its cellProperties list.
        this.cellData = new CellData(status);
        this.olapInfo = new OlapInfo(cellData.cellProperties);
        this.axes = new Axes();
    }

    @Override
    public boolean isBlank() {
        return false;
    }

    @Override
    public IXmlaOlapInfo getOlapInfo() {
        return this.olapInfo;
    }

    @Override
    public IXmlaAxes getAxes() {
        return this.axes;
    }

    @Override
    public IXmlaCellData getCellData() {
        return this.cellData;
    }

    static class OlapInfo implements IXmlaOlapInfo {
        /**
         * The same list held by CellData, returned as is from getCellInfo.
         */
        private List<? extends IXmlaCellProperty> cellProperties;

        public OlapInfo(List<? extends IXmlaCellProperty> cellProperties) {
            this.cellProperties = cellProperties;
        }

        @Override
        public IXmlaCubeInfo getCubeInfo() {
            // Each call returns a new empty cube list.
            return new IXmlaCubeInfo() {
                @Override
                public List<IXmlaCube> getCubes() {
                    return new ArrayList<IXmlaCube>();
                }
            };
        }

        @Override
        public IXmlaAxesInfo getAxesInfo() {
            return new IXmlaAxesInfo() {
                @Override
                public List<IXmlaAxisInfo> getAxisInfo() {
                    return new ArrayList<IXmlaAxisInfo>();
                }

                // Reports empty to match the empty axis-info list above.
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
            this.axes = new ArrayList<IXmlaAxis>();
        }

        @Override
        public List<IXmlaAxis> getAxes() {
            return axes;
        }
    }

    static class CellData implements IXmlaCellData {
        private final List<IXmlaCellProperty> cellProperties;
        @Nullable
        private final Cell cell;

        public CellData(@Nullable String status) {
            this.cellProperties = new ArrayList<IXmlaCellProperty>();
            // The order fixes the property indexes, 0 for the cell ordinal and 1 for the value,
            // matching Cell.getPropertyValue(int).
            this.cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.CELL_ORDINAL));
            this.cellProperties.add(new XmlaCellProperty(OlapIntrinsicCellProperties.VALUE));
            if (status != null) {
                this.cell = new Cell(status);
            } else {
                this.cell = null;
            }
        }

        @Override
        public int getMaxOrdinal() {
            // -1 means there are no cells; 0 means one cell at ordinal 0.
            return cell != null ? 0 : -1;
        }

        @Override
        @Nullable
        public IXmlaCell getCellByOrdinal(int ordinal) {
            // The ordinal is not consulted: every ordinal gives the single cell, or null when
            // there is no status.
            return cell;
        }

        @Override
        @Nullable
        public IXmlaCell getCell(int... ordinals) {
            return cell;
        }
    }

    static class Cell implements IXmlaCell {
        private final String status;

        public Cell(String status) {
            this.status = status;
        }

        @Override
        public int getOrdinal() {
            return 0;
        }

        public int getPropertyCount() {
            // Two values, matching the two property descriptors built in CellData.
            return 2;
        }

        @Override
        public IXmlaPropertyValue getPropertyValue(int propertyIndex) {
            // Index 0 gives the numeric ordinal 0; any other index, even an out-of-range one such
            // as 5, gives the status string.
            if (propertyIndex == 0) {
                return new XmlaPropertyValue(new OlapNumericEntity(0L));
            }
            return new XmlaPropertyValue(new OlapStringEntity(status));
        }

        public IXmlaPropertyValue getPropertyValue(String propertyName) {
            // Any name other than CELL_ORDINAL's, whether VALUE or an unknown name, maps to index
            // 1 and so to the status.
            if (OlapIntrinsicCellProperties.CELL_ORDINAL.getName().equals(propertyName)) {
                return getPropertyValue(0);
            }
            return getPropertyValue(1);
        }

        @Override
        public boolean isOnError() {
            // This cell never reports an error, and getError returns null.
            return false;
        }

        @Override
        public IXmlaError getError() {
            return null;
        }
    }
}
