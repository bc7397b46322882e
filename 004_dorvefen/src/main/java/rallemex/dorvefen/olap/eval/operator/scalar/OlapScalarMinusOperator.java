/*
 * Defines subtraction for the scalar evaluator, as one typed callback for each ordered pair of
 * entity classes, and installs them in the shared OlapScalarOperators registry when register()
 * runs. Each callback gets operands already typed as its registered pair and returns a scalar
 * entity, mostly by delegating to the left operand's own minus. An empty operand on the right acts
 * as zero: subtracting it from a number, date, date-time or comparable vector returns the left
 * operand unchanged. Only the listed pairs get a rule, and order matters; for example, a number
 * minus a vector has a rule of its own, but nothing is registered for empty minus a date.
 */
package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;

/**
 * Also covers the raw-typed INVALID field below.
 */
@SuppressWarnings("unchecked")
public class OlapScalarMinusOperator {

    /**
     * Callback for one ordered pair of operand classes that returns the difference as a scalar
     * entity. T is the left operand's class and P the right one's.
     */
    protected interface Minus<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        OlapScalarEntity minus(T entity1, P entity2);
    }

    /**
     * Raw-typed, so it fits any pair. It always throws OlapScalarMissingOperatorException naming
     * "minus" and both operands, instead of producing a value.
     */
    protected static final Minus INVALID = new Minus() {
        @Override
        public OlapScalarEntity minus(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("minus", ent1, ent2);
        }
    };

    /**
     * Subtraction rules exist in OlapScalarOperators only after this has run. The left and right
     * classes passed with each rule fix which operand is subtracted from which.
     */
    protected static void register() {
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, new Minus<OlapEmptyEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity minus(OlapEmptyEntity ent1, OlapEmptyEntity ent2) {
                // Empty minus empty returns the left empty entity itself, so the result stays
                // empty.
                return ent1;
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, new Minus<OlapNumericEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity minus(OlapNumericEntity ent1, OlapNumericEntity ent2) {
                // Delegates to the numeric entity's own minus, which decides the result type.
                return ent1.minus(ent2);
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, new Minus<OlapNumericEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity minus(OlapNumericEntity ent1, OlapEmptyEntity ent2) {
                // Empty on the right counts as zero: 5 minus empty returns the same entity, still
                // holding 5.
                return ent1;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, new Minus<OlapEmptyEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity minus(OlapEmptyEntity ent1, OlapNumericEntity ent2) {
                // Empty on the left counts as zero, so the result is the negated right operand:
                // empty minus 5 gives unaryMinus of 5, that is -5.
                return ent2.unaryMinus();
            }
        });

        // DATE
        OlapScalarOperators.register(OlapDateEntity.class, OlapDateEntity.class, new Minus<OlapDateEntity, OlapDateEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDateEntity ent1, OlapDateEntity ent2) {
                // Date minus date, and below date minus number, delegate to overloads of the date
                // entity's minus; what each returns is decided there.
                return ent1.minus(ent2);
            }
        });
        OlapScalarOperators.register(OlapDateEntity.class, OlapNumericEntity.class, new Minus<OlapDateEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDateEntity ent1, OlapNumericEntity ent2) {
                return ent1.minus(ent2);
            }
        });
        OlapScalarOperators.register(OlapDateEntity.class, OlapEmptyEntity.class, new Minus<OlapDateEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDateEntity ent1, OlapEmptyEntity ent2) {
                // Subtracting empty leaves the date as it is. No rule covers the reverse order,
                // empty minus a date.
                return ent1;
            }
        });

        // DATE-TIME
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapDateTimeEntity.class, new Minus<OlapDateTimeEntity, OlapDateTimeEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDateTimeEntity ent1, OlapDateTimeEntity ent2) {
                // Date-times mirror dates: date-time minus date-time and minus number go to the
                // entity's minus overloads.
                return ent1.minus(ent2);
            }
        });
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapNumericEntity.class, new Minus<OlapDateTimeEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDateTimeEntity ent1, OlapNumericEntity ent2) {
                return ent1.minus(ent2);
            }
        });
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapEmptyEntity.class, new Minus<OlapDateTimeEntity, OlapEmptyEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDateTimeEntity ent1, OlapEmptyEntity ent2) {
                // Subtracting empty returns the date-time unchanged.
                return ent1;
            }
        });

        // Vector
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, new Minus<OlapDoubleVectorEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDoubleVectorEntity ent1, OlapNumericEntity ent2) {
                // A vector minus a number is handled by the vector's minus overload that takes a
                // number.
                return ent1.minus(ent2);
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleVectorEntity.class, new Minus<OlapNumericEntity, OlapDoubleVectorEntity>() {
            @Override
            public OlapScalarEntity minus(OlapNumericEntity ent1, OlapDoubleVectorEntity ent2) {
                // A number minus a vector is rewritten as the negated vector plus the number, n -
                // v = (-v) + n, reusing the vector's unaryMinus and sum in place of a reversed
                // minus.
                return ent2.unaryMinus().sum(ent1);
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, new Minus<OlapDoubleVectorEntity, OlapDoubleVectorEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDoubleVectorEntity ent1, OlapDoubleVectorEntity ent2) {
                // A vector minus a vector delegates to the vector's own minus.
                return ent1.minus(ent2);
            }
        });

        // Matrix
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapNumericEntity.class, new Minus<OlapDoubleMatrixEntity, OlapNumericEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDoubleMatrixEntity ent1, OlapNumericEntity ent2) {
                // A matrix minus a number, and below a matrix minus a matrix, delegate to the
                // matrix's minus overloads. No rule is registered for a number minus a matrix.
                return ent1.minus(ent2);
            }
        });
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapDoubleMatrixEntity.class, new Minus<OlapDoubleMatrixEntity, OlapDoubleMatrixEntity>() {
            @Override
            public OlapScalarEntity minus(OlapDoubleMatrixEntity ent1, OlapDoubleMatrixEntity ent2) {
                return ent1.minus(ent2);
            }
        });

        // Vectors
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapComparableVectorEntity.class, (Minus<OlapEmptyEntity, OlapComparableVectorEntity>) (ent1, ent2) -> ent1);
        // Unlike the numeric case, empty minus a comparable vector returns the empty operand
        // itself rather than a negated vector. Here a comparable vector minus empty returns the
        // vector unchanged.
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapEmptyEntity.class, (Minus<OlapComparableVectorEntity, OlapEmptyEntity>) (ent1, ent2) -> ent1);
        // Both remaining rules are method references to overloads of the comparable vector's
        // minus, one taking another comparable vector and one taking a string.
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapComparableVectorEntity.class, (Minus<OlapComparableVectorEntity, OlapComparableVectorEntity>) OlapComparableVectorEntity::minus);
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapStringEntity.class, (Minus<OlapComparableVectorEntity, OlapStringEntity>) OlapComparableVectorEntity::minus);
    }

}
