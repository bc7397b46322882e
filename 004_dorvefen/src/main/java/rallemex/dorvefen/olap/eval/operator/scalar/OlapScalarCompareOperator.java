/*
 * Supplies the ordering rules for scalar values by registering one comparator per ordered pair of
 * entity classes with OlapScalarOperators, keyed by the classes of the left and right operands.
 * The empty entity counts as zero against numbers and as false against booleans, and it sorts
 * below every date, date-time, string and comparable vector. Booleans are compared with numbers
 * through toNumeric, and dates are compared with date-times by calendar day alone. Each mixed pair
 * is registered in both orders with mirrored results, so swapping the operands flips the sign.
 */
package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapComparableVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;

/**
 * Holds no instance state; all of its behaviour sits in static members reached through register.
 */
public class OlapScalarCompareOperator {

    /**
     * A comparator that always throws OlapScalarMissingOperatorException, carrying the word
     * compare and both operands, instead of returning any order.
     */
    protected static final Compare INVALID = (ent1, ent2) -> {
        throw new OlapScalarMissingOperatorException("compare", ent1, ent2);
    };

    /**
     * Each call passes a left class, a right class and a comparator to
     * OlapScalarOperators.register, and the left class matches the comparator's first parameter,
     * so argument order matters. Results follow the Comparator sign convention: negative, zero or
     * positive.
     */
    protected static void register() {
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapEmptyEntity.class, new Compare<>() {
            @Override
            public int compare(OlapEmptyEntity ent1, OlapEmptyEntity ent2) {
                return 0;
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapNumericEntity.class, new Compare<>() {
            @Override
            public int compare(OlapNumericEntity ent1, OlapNumericEntity ent2) {
                // Double.compare gives a total order, unlike the plain less-than and equality
                // operators: NaN sorts above every other value, and -0.0 sorts below 0.0.
                return Double.compare(ent1.value(), ent2.value());
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapEmptyEntity.class, new Compare<>() {
            @Override
            public int compare(OlapNumericEntity ent1, OlapEmptyEntity ent2) {
                // Empty counts as 0, so a numeric -3.5 compares below empty and 0.0 compares equal
                // to it.
                return Double.compare(ent1.value(), 0);
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapNumericEntity.class, new Compare<>() {
            @Override
            public int compare(OlapEmptyEntity ent1, OlapNumericEntity ent2) {
                return Double.compare(0, ent2.value());
            }
        });
        OlapScalarOperators.register(OlapNumericEntity.class, OlapBooleanEntity.class, new Compare<>() {
            @Override
            public int compare(OlapNumericEntity ent1, OlapBooleanEntity ent2) {
                // Example: numeric 2 against true becomes Double.compare(2.0, 1.0), which is
                // positive; against false it becomes Double.compare(2.0, 0.0), which is also
                // positive.
                return Double.compare(ent1.value(), toNumeric(ent2));
            }
        });
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapNumericEntity.class, new Compare<>() {
            @Override
            public int compare(OlapBooleanEntity ent1, OlapNumericEntity ent2) {
                return Double.compare(toNumeric(ent1), ent2.value());
            }
        });
        OlapScalarOperators.register(OlapDateEntity.class, OlapDateEntity.class, new Compare<>() {
            @Override
            public int compare(OlapDateEntity ent1, OlapDateEntity ent2) {
                return ent1.value().compareTo(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapDateEntity.class, OlapEmptyEntity.class, new Compare<>() {
            @Override
            public int compare(OlapDateEntity ent1, OlapEmptyEntity ent2) {
                // Any date sorts above empty whatever its value, and the mirrored pair returns -1.
                return 1;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateEntity.class, new Compare<>() {
            @Override
            public int compare(OlapEmptyEntity ent1, OlapDateEntity ent2) {
                return -1;
            }
        });
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapDateTimeEntity.class, new Compare<>() {
            @Override
            public int compare(OlapDateTimeEntity ent1, OlapDateTimeEntity ent2) {
                return ent1.value().compareTo(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapDateEntity.class, OlapDateTimeEntity.class, new Compare<>() {
            @Override
            public int compare(OlapDateEntity ent1, OlapDateTimeEntity ent2) {
                // The time of day is dropped, so a date and a date-time that fall on the same day
                // compare as 0 even though they are not the same instant.
                return ent1.value().compareTo(ent2.value().toLocalDate());
            }
        });
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapDateEntity.class, new Compare<>() {
            @Override
            public int compare(OlapDateTimeEntity ent1, OlapDateEntity ent2) {
                return ent1.value().toLocalDate().compareTo(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapDateTimeEntity.class, OlapEmptyEntity.class, new Compare<>() {
            @Override
            public int compare(OlapDateTimeEntity ent1, OlapEmptyEntity ent2) {
                return 1;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateTimeEntity.class, new Compare<>() {
            @Override
            public int compare(OlapEmptyEntity ent1, OlapDateTimeEntity ent2) {
                return -1;
            }
        });
        OlapScalarOperators.register(OlapDateEntity.class, OlapEmptyEntity.class, new Compare<>() {
            @Override
            public int compare(OlapDateEntity ent1, OlapEmptyEntity ent2) {
                return 1;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapDateEntity.class, new Compare<>() {
            @Override
            public int compare(OlapEmptyEntity ent1, OlapDateEntity ent2) {
                return -1;
            }
        });
        OlapScalarOperators.register(OlapStringEntity.class, OlapStringEntity.class, new Compare<>() {
            @Override
            public int compare(OlapStringEntity ent1, OlapStringEntity ent2) {
                return ent1.value().compareTo(ent2.value());
            }
        });
        OlapScalarOperators.register(OlapStringEntity.class, OlapEmptyEntity.class, new Compare<>() {
            @Override
            public int compare(OlapStringEntity ent1, OlapEmptyEntity ent2) {
                return 1;
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapStringEntity.class, new Compare<>() {
            @Override
            public int compare(OlapEmptyEntity ent1, OlapStringEntity ent2) {
                return -1;
            }
        });
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapBooleanEntity.class, new Compare<>() {
            @Override
            public int compare(OlapBooleanEntity ent1, OlapBooleanEntity ent2) {
                // Boolean.compare puts false before true.
                return Boolean.compare(ent1.value(), ent2.value());
            }
        });
        OlapScalarOperators.register(OlapBooleanEntity.class, OlapEmptyEntity.class, new Compare<>() {
            @Override
            public int compare(OlapBooleanEntity ent1, OlapEmptyEntity ent2) {
                // Empty counts as false here, so true gives a positive result and false gives 0.
                return Boolean.compare(ent1.value(), false);
            }
        });
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapBooleanEntity.class, new Compare<>() {
            @Override
            public int compare(OlapEmptyEntity ent1, OlapBooleanEntity ent2) {
                return Boolean.compare(false, ent2.value());
            }
        });
        // Empty sorts below every comparable vector, and the vector-vector case leaves the
        // ordering entirely to the vector's own compare.
        OlapScalarOperators.register(OlapEmptyEntity.class, OlapComparableVectorEntity.class, (Compare<OlapEmptyEntity, OlapComparableVectorEntity>) (ent1, ent2) -> -1);
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapEmptyEntity.class, (Compare<OlapComparableVectorEntity, OlapEmptyEntity>) (ent1, ent2) -> 1);
        OlapScalarOperators.register(OlapComparableVectorEntity.class, OlapComparableVectorEntity.class, (Compare<OlapComparableVectorEntity, OlapComparableVectorEntity>) (ent1, ent2) -> ent1.compare(ent2));
    }

    /**
     * Maps true to 1.0 and false to 0.0, so booleans can be ordered against numeric values with
     * Double.compare.
     */
    private static double toNumeric(OlapBooleanEntity ent1) {
        return ent1.value() ? 1 : 0;
    }

    /**
     * A two-operand comparator typed by the exact classes it is registered for, so each
     * implementation reads the concrete value types without casts.
     */
    protected interface Compare< T extends OlapScalarEntity, P extends OlapScalarEntity> {
        int compare(T ent1, P ent2);
    }
}
