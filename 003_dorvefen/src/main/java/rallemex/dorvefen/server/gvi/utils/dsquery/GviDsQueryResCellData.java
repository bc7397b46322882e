/*
 * Exposes a flat list of scalar values as cell data whose ordinals are list indexes. VALUE is the
 * one requested property and no errors are reported. Cells are built on demand, so each getCell
 * call returns a new wrapper around the same value.
 */
package rallemex.dorvefen.server.gvi.utils.dsquery;

import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.entity.result.model.IResCell;
import rallemex.dorvefen.olap.entity.result.model.IResCellData;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.Collections;
import java.util.List;

public class GviDsQueryResCellData implements IResCellData {
    private static final List<OlapCellProperty> REQUESTED_PROPERTIES = Collections
        .singletonList(OlapIntrinsicCellProperties.VALUE);

    private final List<OlapScalarEntity> cells;

    public GviDsQueryResCellData(List<OlapScalarEntity> cells) {
        this.cells = cells;
    }

    @Override
    public List<OlapCellProperty> getRequestedProperties() {
        return REQUESTED_PROPERTIES;
    }

    @Override
    public boolean hasErrors() {
        return false;
    }

    @Override
    public int getMaxOrdinal() {
        // Ordinal of the last cell: 3 values give 2, and an empty list gives -1.
        return this.cells.size() - 1;
    }

    @Override
    public IResCell getCell(int ordinal) {
        // An ordinal outside 0 to getMaxOrdinal fails in List.get with IndexOutOfBoundsException.
        return new GviDsQueryResCell(ordinal, this.cells.get(ordinal));
    }

    public int getCellCount() {
        return this.cells.size();
    }
}
