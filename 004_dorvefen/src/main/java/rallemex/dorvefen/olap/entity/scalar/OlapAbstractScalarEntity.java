/*
 * Gives scalar values their shared behaviour during evaluation. A scalar is its own value, its own
 * non-aggregating form and its own operator form. It starts an aggregation by wrapping itself
 * according to the aggregation type. Conversions to Java types check for Object and for the
 * value's own class before handing off to the subclass hooks. The static aggregate folds a
 * sequence: the first value builds the running value, and later ones go to that running value's
 * aggregate. Unsupported operations, such as zero handling or tidy table output, throw unless a
 * subclass overrides them.
 */
package rallemex.dorvefen.olap.entity.scalar;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapAbstractEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;

import org.jetbrains.annotations.Nullable;

public abstract class OlapAbstractScalarEntity<T extends OlapScalarEntity<T>> extends OlapAbstractEntity implements OlapScalarEntity<T> {
  private static final long serialVersionUID = 308693981317973640L;

  @Override
  public OlapScalarEntity toValue(GFContext context,
                                  GFTupleEvaluator evaluator) {
    return this;
  }

  @Override
  public boolean isToValueApplicable(GFContext context,
                                     GFTupleEvaluator evaluator) {
    return true;
  }

  @Override
  public OlapScalarEntity asNonAggregating(boolean constant) {
    return this;
  }

  @Override
  public abstract OlapScalarEntity asConstant();

  @Override
  public OlapScalarEntity asInitialValueFor(OlapMember[]          members,
                                            OlapMember            measure,
                                            OlapAggregationType   aggregationType) {
    // For MIN or MAX the value is wrapped in a min-max entity. For SUM and AVG_LEAVES the value
    // itself is the first running value. COUNT and DISTINCT_COUNT wrap it in counting entities,
    // and any other type throws with the friendly type name.
    switch(aggregationType) {
      case MIN :
      case MAX : {
        return new OlapMinMaxAggrEntity(this, false);
      }
      case AVG_LEAVES:
      case SUM   : {
        return this;
      }
      case COUNT : {
        return new OlapCountAggrEntity(this);
      }
      case DISTINCT_COUNT : {
        return new OlapCountUniqueAggrEntity(this);
      }
      default: {
        throw new OlapEvaluationException(new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE, aggregationType, getFriendlyTypeName()));
      }
    }
  }

  @Override
  public T aggregate(OlapMember[]             members,
                     OlapMember               measure,
                     OlapScalarEntity         entity,
                     OlapAggregationType      aggregationType) {
    // Folding another value into a scalar that does not override this always throws, so such a
    // scalar can only ever be the first element.
    throw new OlapEvaluationException(new OlapError(OlapErrorCode.AGGREGATION_NOT_SUPPORTED_FOR_TYPE, aggregationType, getFriendlyTypeName()));
  }

  @Override
  public OlapScalarEntity asEntityForOperator() {
    return this;
  }

  @Override
  public boolean isStringForOperator() {
    return false;
  }

  @Override
  public boolean isConvertibleToJavaNativeValueType(Class target) {
    // Every scalar converts to Object, and every other target is decided by the subclass.
    if (Object.class.equals(target)) {
      return true;
    }
    else {
      return doIsConvertibleToJavaType(target);
    }
  }

  protected abstract boolean doIsConvertibleToJavaType(Class target);

  @Override
  public final Object asJavaNativeValue(Class<?> expectedClass) {
    // An Object target yields asValue(), the raw form, and the entity's own class returns the
    // entity unchanged. No convertibility check runs before the subclass hook.
    if (expectedClass == Object.class) {
      return asValue();
    }
    else if (expectedClass == getClass()) {
      return this;
    }
    else {
      return doAsJavaNativeValue(expectedClass);
    }
  }

  public abstract @Nullable Object doAsJavaNativeValue(Class<?> expectedClass);

  public static OlapScalarEntity aggregate(@Nullable OlapMember[]          members,
                                           @Nullable OlapMember            measure,
                                           @Nullable OlapScalarEntity      aggregated,
                                                     OlapScalarEntity      value,
                                                     OlapAggregationType   aggregationType) {
    // A null running value marks the first element of the fold.
    if (aggregated == null) {
      return value.asInitialValueFor(members, measure, aggregationType);
    }
    else {
      return aggregated.aggregate(members, measure, value, aggregationType);
    }
  }

  @Override
  public abstract boolean equals(Object o);

  @Override
  public abstract int hashCode();

  @Override
  public String toStringForDebugger() {
    return asString();
  }

  @Override
  public String toStringForDebuggerAsValue() {
    return toStringForDebugger();
  }

  @Override
  public abstract String toString();

  @Override
  public OlapScalarEntity multiplyByZero() {
    throw new CdRuntimeException("Zero is not supported for type " + getFriendlyTypeName());
  }

  @Override
  public boolean isZero() {
    throw new CdRuntimeException("Zero is not supported for type " + getFriendlyTypeName());
  }

  /**
   * Joins size elements, read through the accessor, between prefix and suffix. limitSizeKb counts
   * thousands of characters, -1 means no cap, and the prefix counts toward the cap. Example: with
   * a cap of 1, an element that takes the buffer to 1004 characters stops the loop. The buffer is
   * then cut back to 1000, "..." is added and the suffix follows, even when that element was the
   * last.
   */
  protected static String _doFormat(int size, Accessor list, String prefix, String suffix, String delimiter, int limitSizeKb) {
    StringBuilder buffer = new StringBuilder();
    boolean       cut    = false;

    buffer.append(prefix);

    for (int i = 0; i < size; ++i) {
      buffer.append(i == 0 ? "" : delimiter);
      buffer.append(list.get(i));

      if ((limitSizeKb != -1) && (buffer.length() > (limitSizeKb * 1000))) {
        cut = true;
        break;
      }
    }

    if (cut) {
      if (limitSizeKb != -1) {
        buffer.setLength(limitSizeKb * 1000);
      }

      buffer.append("...");
    }

    buffer.append(suffix);

    return buffer.toString();
  }

  @Override
  public @Nullable Object toTidyTableValue() {
    // Types that can appear in a tidy table override this method and toTidyTableValueType.
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public OlapScalarEntityTidyType toTidyTableValueType() {
    throw new CdShouldNotBeHereProgrammingException();
  }

  @Override
  public @Nullable OlapScalarEntityTidyType toTidyTableValueSubType() {
    return null;
  }

  @Override
  public @Nullable Number toLatLongValue() {
    return null;
  }

  /**
   * Supplies the text of element i to _doFormat without building a list first.
   */
  protected @FunctionalInterface interface Accessor {
    String get(int index);
  }
}
