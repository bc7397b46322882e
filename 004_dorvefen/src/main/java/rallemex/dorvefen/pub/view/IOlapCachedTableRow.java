package rallemex.dorvefen.pub.view;

/**
 * A row of a cached table (a missing row gives null values).
 */
public interface IOlapCachedTableRow extends IOlapReadOnlyDataRow {
}
