package rallemex.dorvefen.olap.entity.result;

import rallemex.common.xmla.CdXmlaCellOrdinalHelper;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.result.model.IResCellData;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The cells of a result, by ordinal (the first axis varies fastest).
 */
public class OlapResCellData implements IResCellData {
  /**
   * No axis and no cell: getMaxOrdinal gives -1.
   */
  public static final OlapResCellData EMPTY = new OlapResCellData(new int[0], Collections.emptyList(), new OlapResCell[0]);

  private final int[] axisLengths;
  private final List<OlapCellProperty> requestedProperties;
  private final OlapResCell[] cells;

  public OlapResCellData(int[] axisLengths, List<OlapCellProperty> requestedProperties, OlapResCell[] cells) {
    this.axisLengths = axisLengths;
    this.requestedProperties = requestedProperties;
    this.cells = cells;
  }

  @Override
  public List<OlapCellProperty> getRequestedProperties() {
    return requestedProperties;
  }

  public int getCellCount() {
    return cells.length;
  }

  @Override
  public int getMaxOrdinal() {
    // -1 when there is no cell.
    return cells.length - 1;
  }

  @Override
  public OlapResCell getCell(int ordinal) {
    return cells[ordinal];
  }

  /**
   * The cell at the given position on each axis.
   */
  public OlapResCell getCell(int[] coordinates) {
    // E.g. axis lengths {3, 2} and coordinates {1, 1} give ordinal 1 + 1 * 3 = 4.
    return cells[getOrdinals().computeCellOrdinal(coordinates)];
  }

  public CdXmlaCellOrdinalHelper getOrdinals() {
    // A new helper is built on each call, from the axis lengths.
    return new CdXmlaCellOrdinalHelper(axisLengths);
  }

  @Override
  public boolean hasErrors() {
    return getError() != null;
  }

  /**
   * The error of the first cell on error; null when none.
   */
  @Nullable
  public OlapException getError() {
    // Scans in ordinal order and stops at the first cell on error.
    for (OlapResCell cell : cells) {
      if (cell.isOnError()) {
        return cell.getException();
      }
    }
    return null;
  }
}
