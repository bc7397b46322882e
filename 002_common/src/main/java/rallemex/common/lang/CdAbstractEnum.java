package rallemex.common.lang;

import java.io.Serializable;

/**
 * An enumeration written as a class (its values are its public static final fields), each value
 * having a position (its numerical value, e.g. in XMLA).
 */
public abstract class CdAbstractEnum implements Serializable {
    private static final long serialVersionUID = -1553290305620286133L;

    private final int position;
    private final String name;

    protected CdAbstractEnum(final int position, final String name) {
        this.position = position;
        this.name = name;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(final Object o) {
        // Position alone decides, with the name ignored: two values of one class sharing a
        // position are equal.
        return this == o || (o != null && o.getClass() == getClass() && ((CdAbstractEnum) o).position == position);
    }

    @Override
    public int hashCode() {
        return position;
    }

    @Override
    public String toString() {
        // The name, not the position.
        return name;
    }
}
