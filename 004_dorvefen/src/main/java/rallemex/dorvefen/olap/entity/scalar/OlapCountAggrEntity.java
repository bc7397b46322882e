package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * COUNT accumulator: the number of (non empty) values aggregated.
 */
public class OlapCountAggrEntity extends OlapNumericEntity implements IAggregationScalarEntity {
  private static final long serialVersionUID = 1L;

  public OlapCountAggrEntity(OlapScalarEntity first) {
    // An empty first value starts the count at 0.
    this(first.isMdxNull() ? 0 : 1);
  }

  public OlapCountAggrEntity(long count) {
    super(INT_TYPE, count, false);
  }

  private OlapCountAggrEntity(long count, boolean constant) {
    super(INT_TYPE, count, constant);
  }

  @Override
  public OlapNumericEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
    if (entity.isMdxNull()) {
      return this;
    }
    // A merged count adds its total; any other non-empty value counts as one.
    long added = entity instanceof OlapCountAggrEntity other ? (long) other.value : 1;
    if (constant) {
      // A constant count is left as is; the sum goes into a new non-constant count.
      return new OlapCountAggrEntity((long) value + added);
    }
    value += added;
    return this;
  }

  @Override
  protected OlapScalarEntity doAsConstant() {
    return new OlapCountAggrEntity((long) value, true);
  }
}
