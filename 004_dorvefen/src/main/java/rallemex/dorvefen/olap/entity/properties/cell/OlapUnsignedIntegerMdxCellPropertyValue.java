package rallemex.dorvefen.olap.entity.properties.cell;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.literal.OlapLiteralInstr;

import org.jetbrains.annotations.Nullable;

/**
 * Cell property value given by an MDX expression evaluated as an unsigned integer (e.g. BACK_COLOR); negative values give the empty value.
 */
public class OlapUnsignedIntegerMdxCellPropertyValue extends OlapCellPropertyValue {
  private final OlapInstr value;

  public OlapUnsignedIntegerMdxCellPropertyValue(OlapCellProperty property, String expression, OlapInstr value) {
    super(property, expression);
    this.value = value;
  }

  @Override
  public boolean isMdx() {
    return !(value instanceof OlapLiteralInstr);
  }

  @Override
  @Nullable
  public String asStringValue() {
    return value instanceof OlapLiteralInstr literal && literal.getValue() instanceof OlapScalarEntity scalar ? scalar.asString() : null;
  }

  @Override
  @Nullable
  public OlapScalarEntity eval(GFCellPropertyEvalContext context, @Nullable OlapScalarEntity cellValue) {
    OlapScalarEntity result = OlapStringMdxCellPropertyValue.evalInstr(context, value);
    // A non-scalar result stays null. MDX null, or a value not convertible to Long (e.g. a text),
    // gives the empty value instead.
    if (result == null || result.isMdxNull() || !result.isConvertibleToJavaNativeValueType(Long.class)) {
      return result == null ? null : OlapEmptyEntity.INSTANCE;
    }
    // The cast holds because convertibility to Long was checked just above.
    long number = (Long) result.asJavaNativeValue(Long.class);
    // E.g. -1 gives the empty value, 255 gives 255 and 0 is kept.
    return number < 0 ? OlapEmptyEntity.INSTANCE : new OlapNumericEntity(number);
  }
}
