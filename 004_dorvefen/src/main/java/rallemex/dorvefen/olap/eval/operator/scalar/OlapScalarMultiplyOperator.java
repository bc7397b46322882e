/*
 * Fills the multiply dispatch table in OlapScalarOperators with one handler per ordered pair of
 * operand classes, drawn from numeric, empty, double vector and double matrix entities.
 * OlapScalarOperators.register first allocates the table and fills every slot with INVALID, and
 * only then calls register here, so any pair not registered keeps the throwing handler. A slot is
 * keyed by the ordered pair, so mixed pairs are registered in both orders where both are
 * supported. Each handler either delegates to the entities' own multiply or returns an empty
 * operand unchanged.
 */
package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

public class OlapScalarMultiplyOperator {
    /**
     * Handler stored in one slot of the multiply table; T types the left operand and P the right,
     * matching the classes the slot was registered for.
     */
    protected interface Multiply<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        OlapScalarEntity multiply(T ent1, P ent2);
    }

    /**
     * Raw-typed so the same instance can fill every slot of the table; instead of returning a
     * value it throws, reporting the operation name and both operands.
     */
    protected static final Multiply INVALID = new Multiply() {
        @Override
        public OlapScalarEntity multiply(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("multiply", ent1, ent2);
        }
    };

    /**
     * Must run only after the multiply table exists, which OlapScalarOperators.register arranges;
     * called earlier, the first store hits a null table. A later registration for the same pair
     * replaces an earlier one.
     */
    protected static void register() {
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, new Multiply<OlapNumericEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapNumericEntity ent1, OlapNumericEntity ent2) {
                return ent1.multiply(ent2);
            }
        });

        // An empty operand absorbs the product: the empty entity itself is returned without
        // touching the number, so numeric times empty stays empty.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, new Multiply<OlapNumericEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapNumericEntity ent1, OlapEmptyEntity ent2) {
                return ent2;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, new Multiply<OlapEmptyEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapEmptyEntity ent1, OlapNumericEntity ent2) {
                return ent1;
            }
        });
        // Empty times empty returns the left operand.
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, new Multiply<OlapEmptyEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapEmptyEntity ent1, OlapEmptyEntity ent2) {
                return ent1;
            }
        });

        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, new Multiply<OlapDoubleVectorEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapDoubleVectorEntity ent1, OlapNumericEntity ent2) {
                return ent1.multiply(ent2);
            }
        });
        // The reversed order reuses the vector's multiply with the operands swapped, so a number
        // times a vector and that vector times the number both go through
        // OlapDoubleVectorEntity.multiply.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleVectorEntity.class, new Multiply<OlapNumericEntity, OlapDoubleVectorEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapNumericEntity ent1, OlapDoubleVectorEntity ent2) {
                return ent2.multiply(ent1);
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, new Multiply<OlapDoubleVectorEntity, OlapDoubleVectorEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapDoubleVectorEntity ent1, OlapDoubleVectorEntity ent2) {
                return ent1.multiply(ent2);
            }
        });

        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapNumericEntity.class, new Multiply<OlapDoubleMatrixEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapDoubleMatrixEntity ent1, OlapNumericEntity ent2) {
                return ent1.multiply(ent2);
            }
        });
        // Same swap as for vectors: a number times a matrix is computed by the matrix's multiply
        // with the number as argument.
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleMatrixEntity.class, new Multiply<OlapNumericEntity, OlapDoubleMatrixEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapNumericEntity ent1, OlapDoubleMatrixEntity ent2) {
                return ent2.multiply(ent1);
            }
        });
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapDoubleMatrixEntity.class, new Multiply<OlapDoubleMatrixEntity, OlapDoubleMatrixEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapDoubleMatrixEntity ent1, OlapDoubleMatrixEntity ent2) {
                return ent1.multiply(ent2);
            }
        });
        // Matrix times vector is registered, but this method registers no vector-times-matrix
        // handler and no pair of empty with vector or matrix, so those slots keep INVALID from the
        // fill.
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapDoubleVectorEntity.class, new Multiply<OlapDoubleMatrixEntity, OlapDoubleVectorEntity>() {
            @Override
            public OlapScalarEntity multiply(OlapDoubleMatrixEntity ent1, OlapDoubleVectorEntity ent2) {
                return ent1.multiply(ent2);
            }
        });
    }
}
