package rallemex.dorvefen.builder.model.impl.hierarchy;

/**
 * Whether a (time) hierarchy is exposed to Excel as a time line.
 */
public enum OlapBuilderExcelTimeLineSupport {
    /**
     * NONE: the hierarchy is not offered to Excel as a time line.
     */
    NONE,
    VISIBLE,
    HIDDEN
}
