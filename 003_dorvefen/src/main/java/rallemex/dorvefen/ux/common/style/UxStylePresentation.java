package rallemex.dorvefen.ux.common.style;

/**
 * How the client presents a cell value (e.g. a size right-aligned).
 */
public enum UxStylePresentation {
    /**
     * Set on a cell through UxTableCell.withStyle; cells default to none.
     */
    SIZE
}
