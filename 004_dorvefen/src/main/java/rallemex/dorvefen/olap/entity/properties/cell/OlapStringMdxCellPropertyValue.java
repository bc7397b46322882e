package rallemex.dorvefen.olap.entity.properties.cell;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.literal.OlapLiteralInstr;

import org.jetbrains.annotations.Nullable;

/**
 * Cell property value given by an MDX expression (a literal most of the time) evaluated as a
 * string, e.g. FORMAT_STRING = "#,##0.00".
 */
public class OlapStringMdxCellPropertyValue extends OlapCellPropertyValue {
  private final OlapInstr value;

  public OlapStringMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
    super(property, expression);
    this.value = value;
  }

  @Override
  public boolean isMdx() {
    // A literal does not count as MDX: its value is the same for every cell.
    return !(value instanceof OlapLiteralInstr);
  }

  @Override
  @Nullable
  public String asStringValue() {
    // Only a literal holding a scalar has a fixed string. An expression gives null, since its
    // value depends on the cell.
    return value instanceof OlapLiteralInstr literal && literal.getValue() instanceof OlapScalarEntity scalar ? scalar.asString() : null;
  }

  @Override
  @Nullable
  public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
    OlapScalarEntity result = evalInstr(context, value);
    // Null and MDX null pass through unchanged so that "no value" stays distinct from an empty
    // string. Any other result becomes a string.
    return result == null || result.isMdxNull() ? result : new OlapStringEntity(result.asString());
  }

  /**
   * The value of the expression in the cell context; null when not a scalar.
   */
  @Nullable
  static OlapScalarEntity evalInstr(GFCellPropertyEvalContext context, OlapInstr instr) {
    // Literals skip prepare. A non-scalar literal gives null, like a non-scalar result.
    if (instr instanceof OlapLiteralInstr literal) {
      return literal.getValue() instanceof OlapScalarEntity scalar ? scalar : null;
    }
    // The expression is prepared again on each call, with the context's prepare context.
    OlapEntity entity = instr.prepare(context.getPrepareContext()).eval(context, true);
    return entity instanceof OlapScalarEntity scalar ? scalar : null;
  }
}
