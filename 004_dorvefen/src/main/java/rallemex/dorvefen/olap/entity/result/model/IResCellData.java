package rallemex.dorvefen.olap.entity.result.model;

import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;

import java.util.List;

/**
 * All cells of a result, addressed by ordinal.
 */
public interface IResCellData {
  List<OlapCellProperty> getRequestedProperties();

  boolean hasErrors();

  int getMaxOrdinal();

  IResCell getCell(int ordinal);
}
