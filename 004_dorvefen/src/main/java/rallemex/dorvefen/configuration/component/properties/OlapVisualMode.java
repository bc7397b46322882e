package rallemex.dorvefen.configuration.component.properties;

/**
 * Whether the axes are evaluated as if VisualTotals was used.
 */
public enum OlapVisualMode {
    VISUAL_TOTAL,
    /**
     * Totals keep their full values, whatever members the axes show.
     */
    NON_VISUAL_TOTAL
}
