/*
 * Base for a value assigned to a cell property. It holds the property and its source expression
 * and leaves to subclasses how the value is evaluated and whether it is MDX.
 */
package rallemex.dorvefen.olap.entity.properties.cell;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import org.jetbrains.annotations.Nullable;

public abstract class OlapCellPropertyValue {
  protected final OlapCellProperty property;
  private final String             expression;

  protected OlapCellPropertyValue(OlapCellProperty property, String expression) {
    this.property = property;
    this.expression = expression;
  }

  /**
   * True for the cell ordinal, formatted value and extended formatted value properties, as the
   * property itself reports them.
   */
  public boolean isIgnoredForCalcMemberPropsSetup() {
    return property.isCellOrdinal() || property.isFormattedValue() || property.isFormattedValueEx();
  }

  public OlapCellProperty getProperty() {
    return property;
  }

  public abstract boolean isMdx();

  @Nullable
  public abstract String asStringValue();

  @Nullable
  public abstract OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue);

  @Override
  public String toString() {
    // For an MDX value of property X, this prints "X :  (MDX) " followed by the expression.
    return property.getName() + " : " + (isMdx() ? " (MDX) " : "") + expression;
  }
}
