/*
 * Defines how the scalar evaluator decides equality, as one typed callback for each pair of entity
 * classes, and installs them in the shared OlapScalarOperators registry when register() is called.
 * Each callback gets its operands already typed as the pair it was registered for, so a callback
 * body only compares values and never checks types. Every kind of entity also has a rule against
 * an empty operand, in both operand orders. Empty counts as equal to another empty and to numeric
 * zero, and as unequal to every other kind. Mixed pairs such as boolean with numeric also get a
 * rule for each operand order, so either side can come first. INVALID is the one callback here
 * that throws instead of answering.
 */
package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleMatrixEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;

public class OlapScalarEqualsOperator {

    /**
     * Callback for one ordered pair of operand classes. T is the left operand's class and P the
     * right one's, matching the two class arguments passed to OlapScalarOperators.register with
     * it.
     */
    protected interface Equals<T extends OlapScalarEntity, P extends OlapScalarEntity> {
        boolean equals(T entity1, P entity2);
    }

    /**
     * Raw-typed, so one instance fits any pair of entity classes. It never compares anything and
     * always throws OlapScalarMissingOperatorException carrying the operator name and both
     * operands, so a pair without a rule shows up as an error rather than as false.
     */
    @SuppressWarnings("unchecked")
    protected static final Equals INVALID = new Equals() {
        @Override
        public boolean equals(OlapScalarEntity ent1, OlapScalarEntity ent2) {
            throw new OlapScalarMissingOperatorException("Equals", ent1, ent2);
        }
    };

    /**
     * Equality can only be evaluated through OlapScalarOperators after this has run, because the
     * rules exist only once registered here. Every call below has the same shape: left class,
     * right class, then the rule for that ordered pair.
     */
    protected static void register() {
        // EMPTY
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, new Equals<OlapEmptyEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapEmptyEntity ent2) {
                // Two empty operands are always equal, so comparing two missing values gives true.
                return true;
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, new Equals<OlapNumericEntity, OlapNumericEntity>() {
            @Override
            public boolean equals(OlapNumericEntity ent1, OlapNumericEntity ent2) {
                // Exact comparison with == and no tolerance, so two values that differ only in
                // their last rounding digits compare unequal.
                return ent1.value() == ent2.value();
            }
        });

        // NUMERIC
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, new Equals<OlapNumericEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapNumericEntity ent1, OlapEmptyEntity ent2) {
                // Empty is read as zero here: a numeric 0 against empty gives true, and 5 against
                // empty gives false.
                return ent1.value() == 0;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, new Equals<OlapEmptyEntity, OlapNumericEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapNumericEntity ent2) {
                // The same rule with the operands swapped, so empty against 0 is also true.
                return ent2.value() == 0;
            }
        });

        // STRING
        OlapScalarOperators.register(OlapStringEntity.class, OlapStringEntity.class, new Equals<OlapStringEntity, OlapStringEntity>() {
            @Override
            public boolean equals(OlapStringEntity ent1, OlapStringEntity ent2) {
                // Delegates to the values' own equals. No trimming or case folding is done before
                // the comparison.
                return ent1.value().equals(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapStringEntity.class, OlapEmptyEntity.class, new Equals<OlapStringEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapStringEntity ent1, OlapEmptyEntity ent2) {
                // Unlike a number, a string never matches empty, whatever text it holds. The
                // mirrored rule below gives the same answer.
                return false;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapStringEntity.class, new Equals<OlapEmptyEntity, OlapStringEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapStringEntity ent2) {
                return false;
            }
        });

        // DATE
        OlapScalarOperators.register(OlapDateEntity.class, OlapDateEntity.class, new Equals<OlapDateEntity, OlapDateEntity>() {
            @Override
            public boolean equals(OlapDateEntity ent1, OlapDateEntity ent2) {
                // Dates are compared through their values' equals, so two separate entities
                // holding the same date are equal.
                return ent1.value().equals(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapDateEntity.class, OlapEmptyEntity.class, new Equals<OlapDateEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapDateEntity ent1, OlapEmptyEntity ent2) {
                // Empty has no date reading, so this rule and its mirror below always answer
                // false.
                return false;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateEntity.class, new Equals<OlapEmptyEntity, OlapDateEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapDateEntity ent2) {
                return false;
            }
        });

        // DATE-TIME
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapDateTimeEntity.class, new Equals<OlapDateTimeEntity, OlapDateTimeEntity>() {
            @Override
            public boolean equals(OlapDateTimeEntity ent1, OlapDateTimeEntity ent2) {
                // Date-times follow the same pattern as dates: value equality, and always false
                // against empty in either order.
                return ent1.value().equals(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapEmptyEntity.class, new Equals<OlapDateTimeEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapDateTimeEntity ent1, OlapEmptyEntity ent2) {
                return false;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateTimeEntity.class, new Equals<OlapEmptyEntity, OlapDateTimeEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapDateTimeEntity ent2) {
                return false;
            }
        });

        // STRING
        OlapScalarOperators.register(OlapStringEntity.class, OlapStringEntity.class, new Equals<OlapStringEntity, OlapStringEntity>() {
            @Override
            public boolean equals(OlapStringEntity ent1, OlapStringEntity ent2) {
                // This block registers String/String and both String/empty pairs again with the
                // same bodies as earlier, so the answers are the same whichever registration the
                // registry keeps.
                return ent1.value().equals(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapStringEntity.class, OlapEmptyEntity.class, new Equals<OlapStringEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapStringEntity ent1, OlapEmptyEntity ent2) {
                return false;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapStringEntity.class, new Equals<OlapEmptyEntity, OlapStringEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapStringEntity ent2) {
                return false;
            }
        });

        // BOOLEAN
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapBooleanEntity.class, new Equals<OlapBooleanEntity, OlapBooleanEntity>() {
            @Override
            public boolean equals(OlapBooleanEntity a, OlapBooleanEntity b) {
                // True only when both booleans hold the same value, both true or both false.
                return (b.value() == a.value());
            }
        });
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapEmptyEntity.class, new Equals<OlapBooleanEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapBooleanEntity ent1, OlapEmptyEntity ent2) {
                return false;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapBooleanEntity.class, new Equals<OlapEmptyEntity, OlapBooleanEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapBooleanEntity ent2) {
                return false;
            }
        });

        OlapScalarOperators.register(OlapBooleanEntity.class, OlapNumericEntity.class, new Equals<OlapBooleanEntity, OlapNumericEntity>() {
            @Override
            public boolean equals(OlapBooleanEntity booleanEntity, OlapNumericEntity numericEntity) {
                // True matches any nonzero number and false matches only zero. For example, true
                // against 3 gives true, false against 0 gives true, and false against 2 gives
                // false.
                return (booleanEntity.value()) ? (numericEntity.value() != 0) : (numericEntity.value() == 0);
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapBooleanEntity.class, new Equals<OlapNumericEntity, OlapBooleanEntity>() {
            @Override
            public boolean equals(OlapNumericEntity numericEntity, OlapBooleanEntity booleanEntity) {
                // The same rule with the operands in the other order, so the result does not
                // depend on which side holds the boolean.
                return (booleanEntity.value()) ? (numericEntity.value() != 0) : (numericEntity.value() == 0);
            }
        });

        // VECTOR
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleVectorEntity.class, new Equals<OlapDoubleVectorEntity, OlapDoubleVectorEntity>() {
            @Override
            public boolean equals(OlapDoubleVectorEntity a, OlapDoubleVectorEntity b) {
                // Relies on the vector entity's own equals; no elementwise comparison is written
                // here.
                return a.equals(b);
            }
        });
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapEmptyEntity.class, new Equals<OlapDoubleVectorEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapDoubleVectorEntity ent1, OlapEmptyEntity ent2) {
                return false;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDoubleVectorEntity.class, new Equals<OlapEmptyEntity, OlapDoubleVectorEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapDoubleVectorEntity ent2) {
                return false;
            }
        });

        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapNumericEntity.class, new Equals<OlapDoubleVectorEntity, OlapNumericEntity>() {
            @Override
            public boolean equals(OlapDoubleVectorEntity booleanEntity, OlapNumericEntity numericEntity) {
                // A vector never equals a plain number, in either order. Here the first parameter
                // is the vector and the second the number, whatever their names say.
                return false;
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleVectorEntity.class, new Equals<OlapNumericEntity, OlapDoubleVectorEntity>() {
            @Override
            public boolean equals(OlapNumericEntity numericEntity, OlapDoubleVectorEntity booleanEntity) {
                return false;
            }
        });

        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapBooleanEntity.class, new Equals<OlapDoubleVectorEntity, OlapBooleanEntity>() {
            @Override
            public boolean equals(OlapDoubleVectorEntity booleanEntity, OlapBooleanEntity numericEntity) {
                // A vector against a boolean is false in both orders, without looking at any
                // element.
                return false;
            }
        });
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapDoubleVectorEntity.class, new Equals<OlapBooleanEntity, OlapDoubleVectorEntity>() {
            @Override
            public boolean equals(OlapBooleanEntity numericEntity, OlapDoubleVectorEntity booleanEntity) {
                return false;
            }
        });

        // MATRIX
        OlapScalarOperators.register(OlapDoubleVectorEntity.class, OlapDoubleMatrixEntity.class, new Equals<OlapDoubleVectorEntity, OlapDoubleMatrixEntity>() {
            @Override
            public boolean equals(OlapDoubleVectorEntity booleanEntity, OlapDoubleMatrixEntity numericEntity) {
                // A vector and a matrix never compare equal in either order, whatever their
                // contents.
                return false;
            }
        });
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapDoubleVectorEntity.class, new Equals<OlapDoubleMatrixEntity, OlapDoubleVectorEntity>() {
            @Override
            public boolean equals(OlapDoubleMatrixEntity numericEntity, OlapDoubleVectorEntity booleanEntity) {
                return false;
            }
        });
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapDoubleMatrixEntity.class, new Equals<OlapDoubleMatrixEntity, OlapDoubleMatrixEntity>() {
            @Override
            public boolean equals(OlapDoubleMatrixEntity a, OlapDoubleMatrixEntity b) {
                // Matrices are compared through same() on the entity rather than through equals.
                return a.same(b);
            }
        });
        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapEmptyEntity.class, new Equals<OlapDoubleMatrixEntity, OlapEmptyEntity>() {
            @Override
            public boolean equals(OlapDoubleMatrixEntity ent1, OlapEmptyEntity ent2) {
                // A matrix against empty is false in both orders, like every other non-numeric
                // kind.
                return false;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDoubleMatrixEntity.class, new Equals<OlapEmptyEntity, OlapDoubleMatrixEntity>() {
            @Override
            public boolean equals(OlapEmptyEntity ent1, OlapDoubleMatrixEntity ent2) {
                return false;
            }
        });

        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapNumericEntity.class, new Equals<OlapDoubleMatrixEntity, OlapNumericEntity>() {
            @Override
            public boolean equals(OlapDoubleMatrixEntity booleanEntity, OlapNumericEntity numericEntity) {
                // A matrix against a number, and below against a boolean, is false in both orders;
                // no element of the matrix is inspected.
                return false;
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapDoubleMatrixEntity.class, new Equals<OlapNumericEntity, OlapDoubleMatrixEntity>() {
            @Override
            public boolean equals(OlapNumericEntity numericEntity, OlapDoubleMatrixEntity booleanEntity) {
                return false;
            }
        });

        OlapScalarOperators.register(OlapDoubleMatrixEntity.class, OlapBooleanEntity.class, new Equals<OlapDoubleMatrixEntity, OlapBooleanEntity>() {
            @Override
            public boolean equals(OlapDoubleMatrixEntity booleanEntity, OlapBooleanEntity numericEntity) {
                return false;
            }
        });
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapDoubleMatrixEntity.class, new Equals<OlapBooleanEntity, OlapDoubleMatrixEntity>() {
            @Override
            public boolean equals(OlapBooleanEntity numericEntity, OlapDoubleMatrixEntity booleanEntity) {
                return false;
            }
        });

        // Vectors
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapComparableVectorEntity.class, (Equals<OlapComparableVectorEntity, OlapComparableVectorEntity>) (ent1, ent2) -> ent1.compare(ent2) == 0);
        // Two comparable vectors count as equal when compare returns 0, which need not match
        // object equality. This rule and the next make empty unequal to a comparable vector in
        // either order.
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapEmptyEntity.class, (Equals<OlapComparableVectorEntity, OlapEmptyEntity>) (ent1, ent2) -> false);
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapComparableVectorEntity.class, (Equals<OlapEmptyEntity, OlapComparableVectorEntity>) (ent1, ent2) -> false);
    }
}
