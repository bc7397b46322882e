package rallemex.dorvefen.builder.type;

/**
 * How member names and string keys are compared: case-sensitive, or ignoring case.
 */
public enum MembersUpperLowerStrategyType {
    /**
     * Each constant carries its flag, so callers test ignoreCase() rather than compare constants.
     */
    CASE_SENSITIVE(false),
    IGNORE_CASE(true);

    private final boolean ignoreCase;

    MembersUpperLowerStrategyType(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public boolean ignoreCase() {
        return ignoreCase;
    }

    /**
     * When nothing is configured, comparisons are case-sensitive.
     */
    public static MembersUpperLowerStrategyType getDefault() {
        return CASE_SENSITIVE;
    }
}
