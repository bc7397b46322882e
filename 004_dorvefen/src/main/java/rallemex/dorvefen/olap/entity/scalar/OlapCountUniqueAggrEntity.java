package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.HashSet;
import java.util.Set;

/**
 * DISTINCT COUNT accumulator: the number of distinct (non empty) values aggregated.
 */
public class OlapCountUniqueAggrEntity extends OlapNumericEntity implements IAggregationScalarEntity {
  private static final long serialVersionUID = 1L;

  private final Set<Object> values;

  public OlapCountUniqueAggrEntity(OlapScalarEntity first) {
    this(new HashSet<>(), false);
    if (!first.isMdxNull()) {
      add(first);
    }
  }

  private OlapCountUniqueAggrEntity(Set<Object> values, boolean constant) {
    super(INT_TYPE, values.size(), constant);
    this.values = values;
  }

  private void add(OlapScalarEntity entity) {
    if (entity instanceof OlapCountUniqueAggrEntity other) {
      // Merging unions the sets: {1, 2} with {2, 3} counts 3, not 4.
      values.addAll(other.values);
    } else {
      // Values are distinct by the equals and hashCode of asValue().
      values.add(entity.asValue());
    }
    value = values.size();
  }

  @Override
  public OlapNumericEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
    if (entity.isMdxNull()) {
      return this;
    }
    // A constant keeps its own set; the copy takes the new value.
    OlapCountUniqueAggrEntity target = constant ? new OlapCountUniqueAggrEntity(new HashSet<>(values), false) : this;
    target.add(entity);
    return target;
  }

  @Override
  protected OlapScalarEntity doAsConstant() {
    // The snapshot owns a copy, so later aggregation on this entity does not change it.
    return new OlapCountUniqueAggrEntity(new HashSet<>(values), true);
  }
}
