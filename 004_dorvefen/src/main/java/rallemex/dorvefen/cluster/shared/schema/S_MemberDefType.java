package rallemex.dorvefen.cluster.shared.schema;

/**
 * How a member of a tuple or sub-cube restricts the facts: through its bitmap (STANDARD), not at
 * all (ALL), through the bitmap computed for a category (CATEGORY), or not by itself (MEASURE,
 * CALCULATED).
 */
public enum S_MemberDefType {
    STANDARD,
    ALL,
    CATEGORY,
    MEASURE,
    CALCULATED;

    /**
     * MEASURE and CALCULATED have no predicate and are matched by comparing constants.
     */
    public boolean isStandard() {
        return this == STANDARD;
    }

    public boolean isAll() {
        return this == ALL;
    }

    public boolean isCategory() {
        return this == CATEGORY;
    }
}
