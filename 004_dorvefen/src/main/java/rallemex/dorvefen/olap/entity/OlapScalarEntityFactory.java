package rallemex.dorvefen.olap.entity;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;

public abstract class OlapScalarEntityFactory {
  /**
   * The scalar for a Java value as loaded (string, number, boolean, date ...).
   */
  public static OlapScalarEntity create(Object value) {
    // Scalars pass through unchanged, other Comparable values go through the input type found for
    // their class, and anything else becomes its toString. The value must not be null.
    if (value instanceof OlapScalarEntity scalar) {
      return scalar;
    }
    if (value instanceof Comparable comparable) {
      return OlapBuilderInputType.findByJavaClass(value.getClass()).toScalarEntity(comparable);
    }
    return new OlapStringEntity(value.toString());
  }
}
