package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * The values of a cell for a vector of measures (one value per measure); aggregated value by
 * value.
 */
public class OlapCellMeasureVectorScalarEntity<T extends OlapScalarEntity<T>> extends OlapListScalarEntity<T> {
  private static final long serialVersionUID = 1L;

  public OlapCellMeasureVectorScalarEntity(OlapScalarEntity<?>[] values) {
    super(values);
  }

  @Override
  public OlapScalarEntity asInitialValueFor(OlapMember[] members, OlapMember measure, OlapAggregationType aggregationType) {
    OlapScalarEntity<?>[] initial = new OlapScalarEntity<?>[size()];
    for (int ii = 0; ii < initial.length; ii++) {
      // Each measure value gets its own initial value, position by position.
      initial[ii] = get(ii).asInitialValueFor(members, measure, aggregationType);
    }
    return new OlapCellMeasureVectorScalarEntity<>(initial);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
    if (entity.isMdxNull()) {
      return (T) (Object) this;
    }
    // Only a list of the same size is aggregated position by position; anything else goes to the
    // generic aggregation.
    if (!(entity instanceof OlapListScalarEntity<?> other) || other.size() != size()) {
      return super.aggregate(members, measure, entity, aggregationType);
    }
    OlapScalarEntity<?>[] aggregated = new OlapScalarEntity<?>[size()];
    for (int ii = 0; ii < aggregated.length; ii++) {
      aggregated[ii] = OlapAbstractScalarEntity.aggregate(members, measure, get(ii), other.get(ii), aggregationType);
    }
    // A new vector is returned and this one is left unchanged.
    return (T) (Object) new OlapCellMeasureVectorScalarEntity<>(aggregated);
  }
}
