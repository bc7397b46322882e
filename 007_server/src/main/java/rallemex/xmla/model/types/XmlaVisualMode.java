package rallemex.xmla.model.types;

/**
 * The VisualMode property: 0 default, 1 visual totals, 2 non visual totals.
 */
public enum XmlaVisualMode {
    /**
     * The declaration order gives ordinals 0, 1, 2, matching the numbers above, so the constants
     * must not be reordered.
     */
    DEFAULT,
    VISUAL_TOTAL,
    NON_VISUAL_TOTAL
}
