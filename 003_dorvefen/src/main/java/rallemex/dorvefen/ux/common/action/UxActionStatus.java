package rallemex.dorvefen.ux.common.action;

/**
 * Outcome of an action whose reply carries no result.
 */
public enum UxActionStatus {
    /**
     * Used by replies built with a status instead of a result.
     */
    DONE,
    CANCELLED,
    FAILED
}
