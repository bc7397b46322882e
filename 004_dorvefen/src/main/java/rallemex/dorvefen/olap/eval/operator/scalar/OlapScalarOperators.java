/*
 * Dispatches binary scalar operations (compare, equals, sum, minus, multiply, divide, power) and
 * unary minus through per-operation lookup tables keyed by the operand classes. Each entity class
 * exposes a public static operatorIndex, handed out by createIndex in the range 0 to 15, and a
 * binary slot is index1 + (index2 << 4). register builds every table once: it pre-fills each with
 * the operator class's INVALID handler, then lets that class install its handlers through the
 * typed register overloads. The operation methods pick the slot from each entity's
 * getOperatorIndex and pass each entity's asEntityForOperator form to the handler, so register
 * must have run before any operation.
 */
package rallemex.dorvefen.olap.eval.operator.scalar;

import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import java.util.Arrays;
import java.util.Comparator;

import org.jetbrains.annotations.Nullable;

public class OlapScalarOperators {
    /**
     * 2^4 = 16 matches the per-operand slot count that calculateIndex shifts by and that
     * createIndex caps at.
     */
    private static final int MAX_SCALAR = 4;
    /**
     * Next index handed out by createIndex; it only grows, so each call consumes one of the 16
     * values.
     */
    private static int scalarEntityMapIndex = 0;

    private static OlapScalarCompareOperator.Compare[] compare;
    /**
     * Passes no string comparator, so two string operands are ordered by whatever the compare
     * table holds for their pair rather than by a custom comparator.
     */
    public static Comparator<OlapScalarEntity> COMPARATOR_FOR_UNIQUE = (o1, o2) -> compare(null, o1, o2);
    private static OlapScalarEqualsOperator.Equals[] equals;
    private static OlapScalarSumOperator.Sum[] sum;
    private static OlapScalarMinusOperator.Minus[] minus;
    private static OlapScalarMultiplyOperator.Multiply[] multiply;
    private static OlapScalarDivideOperator.Divide[] divide;
    private static OlapScalarPowerOperator.Power[] power;
    private static OlapScalarUnaryMinusOperator.UnaryMinus[] unaryMinus;

    /**
     * Set only after every table is built, so an exception during registration leaves it false and
     * a later call rebuilds all tables from scratch.
     */
    private static boolean registered;

    public static void register() {
        if (registered) {
            return;
        }

        // binary tables are indexed by index1 + (index2 << 4), hence 16 * 16 slots
        compare = new OlapScalarCompareOperator.Compare[256];
        // Pre-filling with INVALID makes an unregistered pair throw the operator's
        // missing-operator exception instead of a NullPointerException; it must come before the
        // register call, which overwrites only the chosen slots.
        Arrays.fill(compare, OlapScalarCompareOperator.INVALID);
        OlapScalarCompareOperator.register();

        equals = new OlapScalarEqualsOperator.Equals[256];
        Arrays.fill(equals, OlapScalarEqualsOperator.INVALID);
        OlapScalarEqualsOperator.register();

        sum = new OlapScalarSumOperator.Sum[256];
        Arrays.fill(sum, OlapScalarSumOperator.INVALID);
        OlapScalarSumOperator.register();

        minus = new OlapScalarMinusOperator.Minus[256];
        Arrays.fill(minus, OlapScalarMinusOperator.INVALID);
        OlapScalarMinusOperator.register();

        multiply = new OlapScalarMultiplyOperator.Multiply[256];
        Arrays.fill(multiply, OlapScalarMultiplyOperator.INVALID);
        OlapScalarMultiplyOperator.register();

        divide = new OlapScalarDivideOperator.Divide[256];
        Arrays.fill(divide, OlapScalarDivideOperator.INVALID);
        OlapScalarDivideOperator.register();

        power = new OlapScalarPowerOperator.Power[256];
        Arrays.fill(power, OlapScalarPowerOperator.INVALID);
        OlapScalarPowerOperator.register();

        // Unary minus has one operand, so its table is indexed by the class index alone and needs
        // only 16 slots.
        unaryMinus = new OlapScalarUnaryMinusOperator.UnaryMinus[16];
        Arrays.fill(unaryMinus, OlapScalarUnaryMinusOperator.INVALID);
        OlapScalarUnaryMinusOperator.register();

        registered = true;
    }

    /**
     * Truth is decided by the equals table against OlapBooleanEntity.TRUE, so any entity counts as
     * true only if the handler for its pair with the boolean class says so; a pair with no handler
     * throws.
     */
    public static boolean isTrue(OlapScalarEntity ent1) {
        OlapBooleanEntity trueValue = OlapBooleanEntity.TRUE;
        return equals(ent1, trueValue);
    }

    public static boolean equals(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        // The slot comes from each original entity's operator index, while the handler receives
        // the asEntityForOperator form; for indexes 2 and 3 the slot is 2 + (3 << 4) = 50.
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return equals[pos].equals(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static int compare(@Nullable Comparator<String> stringComparator, OlapScalarEntity ent1, OlapScalarEntity ent2) {
        OlapScalarEntity operand1 = ent1.asEntityForOperator();
        OlapScalarEntity operand2 = ent2.asEntityForOperator();
        // The custom comparator is used only when it is non-null and both converted operands are
        // strings; otherwise ordering falls through to the compare table.
        if (stringComparator != null && operand1.isStringForOperator() && operand2.isStringForOperator()) {
            return stringComparator.compare(operand1.asString(), operand2.asString());
        }

        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return compare[pos].compare(operand1, operand2);
    }

    public static OlapScalarEntity sum(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return sum[pos].sum(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity minus(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return minus[pos].minus(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity multiply(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return multiply[pos].multiply(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity divide(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return divide[pos].divide(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity power(OlapScalarEntity ent1, OlapScalarEntity ent2) {
        int pos = calculateIndex(ent1.getOperatorIndex(), ent2.getOperatorIndex());
        return power[pos].power(ent1.asEntityForOperator(), ent2.asEntityForOperator());
    }

    public static OlapScalarEntity unaryMinus(OlapScalarEntity ent1) {
        // Indexed by the single operand's class index, with no shift.
        int pos = ent1.getOperatorIndex();
        return unaryMinus[pos].unaryMinus(ent1.asEntityForOperator());
    }

    /**
     * Assigns class indexes in call order starting at 0; the 17th call gets 16 and throws,
     * although scalarEntityMapIndex has already been advanced.
     */
    public static int createIndex(Class clazz) {
        // Fails with a RuntimeException if the class lacks a public static int operatorIndex
        // field; the value read here is discarded.
        getExistingIndex(clazz);
        int value = scalarEntityMapIndex++;
        if (value >= 16) {
            throw new RuntimeException("MAX_SCALAR is not big enough to hold all scalar entities, please increase size");
        }

        return value;
    }

    /**
     * Each overload resolves both class indexes by reflection and overwrites the slot, so
     * registering the same ordered pair twice keeps the last handler.
     */
    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(
            Class<T> firstClass, Class<P> secondClass, OlapScalarCompareOperator.Compare<T, P> operator) {
        compare[calculateIndex(getExistingIndex(firstClass), getExistingIndex(secondClass))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(
            Class<T> firstClass, Class<P> secondClass, OlapScalarEqualsOperator.Equals<T, P> operator) {
        equals[calculateIndex(getExistingIndex(firstClass), getExistingIndex(secondClass))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(
            Class<T> firstClass, Class<P> secondClass, OlapScalarSumOperator.Sum<T, P> operator) {
        sum[calculateIndex(getExistingIndex(firstClass), getExistingIndex(secondClass))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(
            Class<T> firstClass, Class<P> secondClass, OlapScalarMinusOperator.Minus<T, P> operator) {
        minus[calculateIndex(getExistingIndex(firstClass), getExistingIndex(secondClass))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(
            Class<T> firstClass, Class<P> secondClass, OlapScalarMultiplyOperator.Multiply operator) {
        multiply[calculateIndex(getExistingIndex(firstClass), getExistingIndex(secondClass))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(
            Class<T> firstClass, Class<P> secondClass, OlapScalarDivideOperator.Divide<T, P> operator) {
        divide[calculateIndex(getExistingIndex(firstClass), getExistingIndex(secondClass))] = operator;
    }

    public static <T extends OlapScalarEntity, P extends OlapScalarEntity> void register(
            Class<T> firstClass, Class<P> secondClass, OlapScalarPowerOperator.Power operator) {
        power[calculateIndex(getExistingIndex(firstClass), getExistingIndex(secondClass))] = operator;
    }

    public static <T extends OlapScalarEntity> void register(
            Class<T> firstClass, OlapScalarUnaryMinusOperator.UnaryMinus<T> operator) {
        unaryMinus[getExistingIndex(firstClass)] = operator;
    }

    /**
     * Reads the public static operatorIndex field of the class by reflection; any failure, such as
     * a missing or non-public field, is rethrown wrapped in a RuntimeException.
     */
    private static int getExistingIndex(Class clazz) {
        try {
            int value = clazz.getField("operatorIndex").getInt(null);
            return value;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Left index in the low four bits, right index above them: (1, 2) gives 1 + 32 = 33 while (2,
     * 1) gives 2 + 16 = 18, so operand order selects different handlers. Indexes 0 to 15 keep the
     * result within the 256-slot tables.
     */
    private static int calculateIndex(int index1, int index2) {
        return index1 + (index2 << 4);
    }
}
