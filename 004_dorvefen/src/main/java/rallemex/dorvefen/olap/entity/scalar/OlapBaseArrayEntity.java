/*
 * Base for array-like object values. They appear in Google visualization output as a text cell
 * holding asString(), and toString prints the same text.
 */
package rallemex.dorvefen.olap.entity.scalar;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public abstract class OlapBaseArrayEntity extends OlapAbstractObjectEntity {
  @Override
  public String javaFormat(GFCellPropertyEvalContext context,
                           Locale                    locale,
                           String                    pattern) {
    // Array values have no Java or Excel formatted form, so both formatters return null.
    return null;
  }

  @Override
  public String excelFormat(GFCellPropertyEvalContext context,
                            Locale locale,
                            String format) {
    return null;
  }

  @Override
  public @Nullable ValueType gviValueType() {
    return ValueType.TEXT;
  }

  @Override
  public TableCell gviTableCell() {
    return new TableCell(asString());
  }

  @Override
  public String toString() {
    return asString();
  }
}
