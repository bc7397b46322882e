/*
 * Fills the power dispatch table in OlapScalarOperators with handlers for ordered pairs of
 * numeric, empty and double vector operands. It runs from OlapScalarOperators.register after that
 * table has been pre-filled with INVALID, so any pair not registered here throws
 * OlapScalarMissingOperatorException when evaluated. Numeric and vector bases delegate to the
 * entity's own power, and every pair with an empty operand returns that empty entity.
 */
package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarPowerOperator {
    /**
     * Handler for one ordered pair, with the base typed as T and the exponent as P.
     */
    protected interface Power<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        OlapScalarEntity power(T ent1, P ent2);
    }

    /**
     * Raw-typed so one instance can occupy every unregistered slot.
     */
    protected static final Power INVALID = new Power() {
        @Override
        public OlapScalarEntity power(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("power", ent1, ent2);
        }
    };

    /**
     * Unlike multiplication, no handler for a numeric base with a vector exponent is registered
     * here, and no matrix pairs at all, so those combinations throw.
     */
    protected static void register() {
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, new Power<OlapNumericEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity power(OlapNumericEntity ent1, OlapNumericEntity ent2) {
                return ent1.power(ent2);
            }
        });

        // An empty exponent yields the empty entity itself, without calling power on the base.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, new Power<OlapNumericEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity power(OlapNumericEntity ent1, OlapEmptyEntity ent2) {
                return ent2;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, new Power<OlapEmptyEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity power(OlapEmptyEntity ent1, OlapNumericEntity ent2) {
                return ent1;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, new Power<OlapEmptyEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity power(OlapEmptyEntity ent1, OlapEmptyEntity ent2) {
                return ent1;
            }
        });

        // A vector base with a numeric exponent goes to OlapDoubleVectorEntity.power with the
        // number as argument.
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, new Power<OlapDoubleVectorEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity power(OlapDoubleVectorEntity ent1, OlapNumericEntity ent2) {
                return ent1.power(ent2);
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, new Power<OlapDoubleVectorEntity, OlapDoubleVectorEntity>() {
            @Override
            public OlapScalarEntity power(OlapDoubleVectorEntity ent1, OlapDoubleVectorEntity ent2) {
                return (OlapScalarEntity) ent1.power(ent2);
            }
        });
        // Empty mixed with a vector, in either order, returns the empty operand, matching the
        // numeric cases above.
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDoubleVectorEntity.class, new Power<OlapEmptyEntity, OlapDoubleVectorEntity>() {
            @Override
            public OlapScalarEntity power(OlapEmptyEntity ent1, OlapDoubleVectorEntity ent2) {
                return ent1;
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapEmptyEntity.class, new Power<OlapDoubleVectorEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity power(OlapDoubleVectorEntity ent1, OlapEmptyEntity ent2) {
                return ent2;
            }
        });
    }
}
