package rallemex.dorvefen.olap.entity.result;

import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperty;
import rallemex.dorvefen.olap.entity.result.model.IResCell;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A cell of a result: the values of the requested cell properties (same order).
 */
public class OlapResCell implements IResCell {
  private final int ordinal;
  private final List<OlapCellProperty> requestedProperties;
  private final OlapScalarEntity[] values;

  public OlapResCell(int ordinal, List<OlapCellProperty> requestedProperties, OlapScalarEntity[] values) {
    this.ordinal = ordinal;
    this.requestedProperties = requestedProperties;
    this.values = values;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public List<OlapCellProperty> getRequestedProperties() {
    return requestedProperties;
  }

  public OlapScalarEntity[] getRequestedPropertyValues() {
    return values;
  }

  /**
   * The value of the requested property at that index; null when not evaluated.
   */
  @Nullable
  public OlapScalarEntity getRequestPropertyValue(int propertyIndex) {
    // The index follows the requested properties order. An index outside the array throws.
    return values[propertyIndex];
  }

  @Override
  @Nullable
  public OlapScalarEntity getRequestPropertyValue(OlapCellProperty property) {
    int idx = requestedProperties.indexOf(property);
    // A property not requested gives null, the same as one not evaluated.
    return idx == -1 ? null : values[idx];
  }

  @Override
  public boolean isOnError() {
    // This cell never reports an error, and getException is then null.
    return false;
  }

  @Override
  @Nullable
  public OlapException getException() {
    return null;
  }

  /**
   * No value (the MDX empty value or no VALUE requested).
   */
  @Override
  public boolean isEmpty() {
    // Only the first VALUE property is looked at. Without VALUE the cell counts as empty.
    for (int idx = 0; idx < values.length; idx++) {
      if (requestedProperties.get(idx).isValue()) {
        return values[idx] == null || values[idx].isMdxNull();
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "cell(" + ordinal + ")";
  }
}
