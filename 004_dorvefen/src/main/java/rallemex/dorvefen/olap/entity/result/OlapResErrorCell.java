package rallemex.dorvefen.olap.entity.result;

import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

/**
 * A cell whose evaluation failed; its property values are the error values (e.g. #ERROR).
 */
public class OlapResErrorCell extends OlapResCell {
  private final OlapException exception;

  public OlapResErrorCell(int ordinal, List<OlapCellProperty> requestedProperties, OlapScalarEntity[] values, OlapException exception) {
    super(ordinal, requestedProperties, values);
    this.exception = exception;
  }

  @Override
  public boolean isOnError() {
    return true;
  }

  @Override
  public OlapException getException() {
    return exception;
  }

  @Override
  public boolean isEmpty() {
    // Never empty, even though its values are error values, so checks for empty cells keep error
    // cells.
    return false;
  }
}
