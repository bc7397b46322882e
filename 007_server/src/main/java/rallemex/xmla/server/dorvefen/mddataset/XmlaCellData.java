/*
 * Builds every cell of the result up front, in an array indexed by ordinal from 0 to maxOrdinal.
 * It also holds the list of requested cell properties, which all cells share. A cell can be
 * reached by ordinal, or by axis coordinates that the result's ordinal helper turns into an
 * ordinal.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.xmla.CdXmlaCellOrdinalHelper;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.result.OlapResCellData;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.xmla.model.mddataset.IXmlaCellData;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class XmlaCellData implements IXmlaCellData {

    private final CdXmlaCellOrdinalHelper helper;
    private final int maxOrdinal;
    private final XmlaCell cells[];

    private final List<XmlaCellProperty> requestedProperties = new ArrayList<XmlaCellProperty>();

    public XmlaCellData(@Nullable CdXmlaOptions options, OlapResSelectStatementDataSet result) {
        OlapResCellData resultCells = result.getCells();

        List<OlapCellProperty> dorveFenRequestedProperties = resultCells.getRequestedProperties();

        // The properties are converted before the cells because each XmlaCell receives this list.
        for (OlapCellProperty dorveFenRequestedProperty : dorveFenRequestedProperties) {
            requestedProperties.add(new XmlaCellProperty(dorveFenRequestedProperty));
        }
        this.helper = resultCells.getOrdinals();
        this.maxOrdinal = resultCells.getMaxOrdinal();
        // The array is sized maxOrdinal + 1. For example, a maxOrdinal of 5 gives 6 cells,
        // numbered 0 to 5. A maxOrdinal of -1 gives no cells.
        this.cells = new XmlaCell[this.maxOrdinal + 1];

        for (int ii = 0; ii < cells.length; ii++) {
            // Every ordinal in the range is fetched from the result, including ordinals the result
            // may not hold.
            cells[ii] = new XmlaCell(options, requestedProperties, resultCells.getCell(ii));
        }
    }

    public int getMaxOrdinal() {
        return maxOrdinal;
    }

    @Nullable
    public XmlaCell getCellByOrdinal(int ordinal) {
        // An ordinal outside 0..maxOrdinal throws IllegalArgumentException rather than returning
        // null.
        if (ordinal >= 0 && ordinal <= getMaxOrdinal()) {
            return cells[ordinal];
        } else {
            throw new IllegalArgumentException("Wrong ordinal [" + ordinal + "] (range:0:" + getMaxOrdinal() + ")");
        }
    }

    @Nullable
    public XmlaCell getCell(int... coordinates) {
        // The helper maps the coordinates to an ordinal, and getCellByOrdinal then range-checks
        // that ordinal.
        int ordinal = helper.computeCellOrdinal(coordinates);

        return getCellByOrdinal(ordinal);
    }

    /**
     * Returns the live list that every cell also holds, so changing it affects lookups by name.
     */
    public List<XmlaCellProperty> getCellProperties() {
        return requestedProperties;
    }
}
