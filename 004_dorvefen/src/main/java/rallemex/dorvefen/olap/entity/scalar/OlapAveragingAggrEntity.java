package rallemex.dorvefen.olap.entity.scalar;

import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.member.OlapMember;

/**
 * AVG_LEAVES accumulator: the average of the (non empty) numeric values aggregated.
 */
public class OlapAveragingAggrEntity extends OlapNumericEntity implements IAggregationScalarEntity {
  private static final long serialVersionUID = 1L;

  private double sum;
  private long count;

  public OlapAveragingAggrEntity(OlapNumericEntity first, boolean constant) {
    // Starts from one value: the sum is that value and the count is 1.
    this(first.value, 1, constant);
  }

  private OlapAveragingAggrEntity(double sum, long count, boolean constant) {
    // A zero count gives 0 rather than dividing by zero.
    super(DOUBLE_TYPE, count == 0 ? 0 : sum / count, constant);
    this.sum = sum;
    this.count = count;
  }

  @Override
  public OlapNumericEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
    if (entity.isMdxNull()) {
      return this;
    }
    double addedSum;
    long addedCount;
    // Another average adds its sum and count, not its average: averages 3 (of 2 and 4) and 6 (of
    // 6) merge into 12 / 3 = 4, not 4.5.
    if (entity instanceof OlapAveragingAggrEntity other) {
      addedSum = other.sum;
      addedCount = other.count;
    } else if (entity instanceof OlapNumericEntity numeric) {
      addedSum = numeric.value;
      addedCount = 1;
    } else {
      return super.aggregate(members, measure, entity, aggregationType);
    }
    if (constant) {
      // A constant is never changed in place; a fresh non-constant accumulator is returned.
      return new OlapAveragingAggrEntity(sum + addedSum, count + addedCount, false);
    }
    sum += addedSum;
    count += addedCount;
    value = sum / count;
    return this;
  }

  @Override
  protected OlapScalarEntity doAsConstant() {
    return new OlapAveragingAggrEntity(sum, count, true);
  }
}
