package rallemex.dorvefen.olap.entity.result.model;

import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

/**
 * One cell of a result: its error state and the values of the requested properties.
 */
public interface IResCell {
  boolean isOnError();

  @Nullable
  OlapException getException();

  boolean isEmpty();

  @Nullable
  OlapScalarEntity getRequestPropertyValue(OlapCellProperty property);
}
