package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;

/**
 * Addition rules for each ordered pair of scalar entity classes; empty acts as zero (or as the
 * empty string) and strings are concatenated.
 */
@SuppressWarnings("unchecked")
public class OlapScalarSumOperator {

    @FunctionalInterface
    protected interface Sum<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        OlapScalarEntity sum(T entity1, P entity2);
    }

    /**
     * This rule throws for any pair without addition, so that the binary operator can turn the
     * failure into its syntax error.
     */
    protected static final Sum INVALID = new Sum() {
        @Override
        public OlapScalarEntity sum(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("sum", ent1, ent2);
        }
    };

    protected static void register() {
        // Empty plus empty stays empty rather than becoming 0.
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, (Sum<OlapEmptyEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, (Sum<OlapNumericEntity, OlapNumericEntity>) OlapNumericEntity::sum);
        // A number plus empty returns the number unchanged, on either side.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, (Sum<OlapNumericEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, (Sum<OlapEmptyEntity, OlapNumericEntity>) (ent1, ent2) -> ent2);

        // STRING: concatenation
        OlapScalarOperators.register(OlapStringEntity.class, OlapStringEntity.class, (Sum<OlapStringEntity, OlapStringEntity>) OlapStringEntity::sum);
        // A string plus empty returns the string unchanged, on either side.
        OlapScalarOperators.register(OlapStringEntity.class, OlapEmptyEntity.class, (Sum<OlapStringEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapStringEntity.class, (Sum<OlapEmptyEntity, OlapStringEntity>) (ent1, ent2) -> ent2);

        // Vector: the number is added to every element, whatever the order
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, (Sum<OlapDoubleVectorEntity, OlapNumericEntity>) OlapDoubleVectorEntity::sum);
        // The reversed order delegates to the vector's own sum, so 1 + v gives the same result as
        // v + 1.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleVectorEntity.class, (Sum<OlapNumericEntity, OlapDoubleVectorEntity>) (ent1, ent2) -> ent2.sum(ent1));
        // Vector plus vector: added value by value
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, (Sum<OlapDoubleVectorEntity, OlapDoubleVectorEntity>) OlapDoubleVectorEntity::sum);
    }
}
