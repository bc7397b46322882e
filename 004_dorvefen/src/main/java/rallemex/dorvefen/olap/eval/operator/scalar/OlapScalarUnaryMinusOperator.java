package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

/**
 * Negation rules per scalar entity class; the negation of empty is empty.
 */
@SuppressWarnings("unchecked")
public class OlapScalarUnaryMinusOperator {

    @FunctionalInterface
    protected interface UnaryMinus<T extends OlapScalarEntity> {
        OlapScalarEntity unaryMinus(T entity);
    }

    /**
     * Thrown for any class without a negation rule, e.g. a string.
     */
    protected static final UnaryMinus INVALID = new UnaryMinus() {
        @Override
        public OlapScalarEntity unaryMinus(OlapScalarEntity ent) {
            throw new OlapScalarMissingOperatorException("unary minus", ent);
        }
    };

    protected static void register() {
        // Empty maps to itself, so -(empty) stays empty rather than becoming 0.
        OlapScalarOperators.register(OlapEmptyEntity.class, (UnaryMinus<OlapEmptyEntity>) ent -> ent);
        OlapScalarOperators.register(OlapNumericEntity.class, (UnaryMinus<OlapNumericEntity>) OlapNumericEntity::unaryMinus);
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, (UnaryMinus<OlapDoubleVectorEntity>) OlapDoubleVectorEntity::unaryMinus);
    }
}
