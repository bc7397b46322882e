/*
 * Lowercase constants telling whether a member column holds date or time values.
 */
package rallemex.dorvefen.tidytable;

public enum MdxTidyTableColumnMemberType {
    date, time
}
