/*
 * Narrows the comparable fact list contract to Joda LocalDate values and adds no methods of its
 * own.
 */
package rallemex.dorvefen.olap.facts.column.list;

import org.joda.time.LocalDate;

public interface IOlapFactDateList extends IOlapFactComparableList<LocalDate> {
}
