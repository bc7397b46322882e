package rallemex.dorvefen.ux.common.table;

/**
 * Lowercase constants, so name() gives asc or desc as they are.
 */
public enum UxTableSortType {
    asc,
    desc
}
