package rallemex.dorvefen.olap.eval.operator.common;

import org.jetbrains.annotations.Nullable;

/**
 * MDX operators with their spelling.
 */
public enum OlapOperatorName {
    PLUS("+"),
    MINUS("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    POWER("^"),
    CONCAT("||"),
    EQUALS("="),
    NOT_EQUALS("<>"),
    LESS("<"),
    LESS_OR_EQUALS("<="),
    GREATER(">"),
    GREATER_OR_EQUALS(">="),
    AND("AND"),
    OR("OR"),
    XOR("XOR"),
    /**
     * NOT takes a single operand; it is listed here so that lookup finds its spelling too.
     */
    NOT("NOT"),
    IS("IS"),
    IS_NOT("IS NOT"),
    IN("IN"),
    NOT_IN("NOT IN"),
    RANGE(":");

    private final String mdx;

    OlapOperatorName(String mdx) {
        this.mdx = mdx;
    }

    public String mdx() {
        return mdx;
    }

    /**
     * The operator spelled as given (case-insensitive), or null.
     */
    @Nullable
    public static OlapOperatorName lookup(String mdx) {
        for (OlapOperatorName name : values()) {
            // Matching ignores case, so "and" and "is not" are found; the two-word spellings need
            // exactly one space between the words.
            if (name.mdx.equalsIgnoreCase(mdx)) {
                return name;
            }
        }
        return null;
    }
}
