/*
 * Registers division rules for scalar entities with OlapScalarOperators, keyed by the classes of
 * the dividend and the divisor. Numeric, vector and matrix dividends do the work through their own
 * divide methods. An empty divisor is replaced by numeric 0.0 before that call, while an empty
 * dividend is returned unchanged whatever the divisor. This class covers only the orders it
 * registers; for example, it registers no rule for a numeric divided by a vector.
 */
package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarDivideOperator {

    /**
     * A division that always throws OlapScalarMissingOperatorException, naming divide and both
     * operands, instead of producing a value.
     */
    protected static final Divide INVALID = new Divide<>() {
        @Override
        public OlapScalarEntity divide(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("divide", ent1, ent2);
        }
    };

    /**
     * Each registration works in one direction only: the dividend class is matched on the left and
     * the divisor class on the right, with no mirrored entry as the comparisons have.
     */
    protected static void register() {
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapEmptyEntity ent1, OlapEmptyEntity ent2) {
                // The empty entity itself is returned, so an empty dividend stays empty rather
                // than becoming a number.
                return ent1;
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapNumericEntity ent1, OlapNumericEntity ent2) {
                return ent1.divide(ent2);
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapNumericEntity ent1, OlapEmptyEntity ent2) {
                // Empty counts as zero here, so the result is exactly what the numeric divide
                // produces for a zero divisor.
                return ent1.divide(new OlapNumericEntity(0.0));
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapEmptyEntity ent1, OlapNumericEntity ent2) {
                return ent1;
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapDoubleVectorEntity ent1, OlapNumericEntity ent2) {
                return ent1.divide(ent2);
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapDoubleVectorEntity ent1, OlapDoubleVectorEntity ent2) {
                // Pairing of the elements, and any check on the vectors' sizes, is left to the
                // vector's own divide.
                return ent1.divide(ent2);
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapEmptyEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapDoubleVectorEntity ent1, OlapEmptyEntity ent2) {
                // Same zero-divisor rule as the numeric case, applied to every vector cell through
                // the vector's own divide.
                return ent1.divide(new OlapNumericEntity(0.0));
            }
        });
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapNumericEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapDoubleMatrixEntity ent1, OlapNumericEntity ent2) {
                return ent1.divide(ent2);
            }
        });
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapEmptyEntity.class, new Divide<>() {
            @Override
            public OlapScalarEntity divide(OlapDoubleMatrixEntity ent1, OlapEmptyEntity ent2) {
                // The same zero substitution as for vectors, carried out by the matrix's own
                // divide.
                return ent1.divide(new OlapNumericEntity(0.0));
            }
        });
    }

    /**
     * The result type is the general scalar entity, so a rule may return one of its own operands,
     * as the empty cases do, or a newly built entity.
     */
    protected interface Divide<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        OlapScalarEntity divide(T ent1, P ent2);
    }
}
