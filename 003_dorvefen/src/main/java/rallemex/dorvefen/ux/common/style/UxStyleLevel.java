package rallemex.dorvefen.ux.common.style;

/**
 * Severity style of a table row or a message.
 */
public enum UxStyleLevel {
    /**
     * Declared from least to most severe.
     */
    INFO,
    WARNING,
    ERROR
}
