package rallemex.common.lang;

import java.io.Serializable;

/**
 * A set of flags written as a class (e.g. the XMLA restrictions PROPERTY_TYPE, TREE_OP): its
 * constants are single flags (or combinations), a value is any combination.
 */
public abstract class CdAbstractBitmapEnum implements Serializable {
    private static final long serialVersionUID = 7735339047591616017L;

    private final int value;

    protected CdAbstractBitmapEnum(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A value of the same class holding those flags.
     */
    public abstract CdAbstractBitmapEnum newInstance(int value);

    /**
     * True when all the flags of the other are set here.
     */
    public boolean has(final CdAbstractBitmapEnum other) {
        // E.g. value 0b0110 has 0b0010 but not 0b0011; an other of zero always matches.
        return (value & other.value) == other.value;
    }

    @Override
    public boolean equals(final Object o) {
        // Equal only for the same class and the same bits; identical bits in two classes differ.
        return this == o || (o != null && o.getClass() == getClass() && ((CdAbstractBitmapEnum) o).value == value);
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + value + ")";
    }
}
