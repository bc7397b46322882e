/*
 * Narrows the comparable fact list contract to Joda LocalDateTime values and adds no methods of
 * its own.
 */
package rallemex.dorvefen.olap.facts.column.list;

import org.joda.time.LocalDateTime;

public interface IOlapFactDateTimeList extends IOlapFactComparableList<LocalDateTime> {
}
