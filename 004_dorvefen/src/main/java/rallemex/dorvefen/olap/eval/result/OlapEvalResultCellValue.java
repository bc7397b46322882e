package rallemex.dorvefen.olap.eval.result;

import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Value of an evaluated cell; empty when the cell has no value.
 */
public class OlapEvalResultCellValue {
    /**
     * Shared instance for a cell without a value; isEmpty() is true for it.
     */
    public static final OlapEvalResultCellValue EMPTY = new OlapEvalResultCellValue(null);

    @Nullable
    private final OlapScalarEntity value;

    public OlapEvalResultCellValue(@Nullable OlapScalarEntity value) {
        this.value = value;
    }

    @Nullable
    public OlapScalarEntity getValue() {
        return value;
    }

    /**
     * Empty covers both a missing value and a value that is the MDX null.
     */
    public boolean isEmpty() {
        return value == null || value.isMdxNull();
    }

    @Override
    public String toString() {
        // value is not null here, because isEmpty() already returned false for a null value.
        return isEmpty() ? "<empty>" : value.toString();
    }
}
