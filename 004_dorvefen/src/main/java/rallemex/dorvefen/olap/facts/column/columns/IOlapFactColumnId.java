/*
 * Identifies a fact column and supplies its name, a distinct-count copy, and text for errors and
 * logs.
 */
package rallemex.dorvefen.olap.facts.column.columns;

public interface IOlapFactColumnId {

    String getColumnName();

    OlapFactMeasureColumnId copyForDistinctCountTransform();

    String toStringForError();

    String toStringForLogs();
}
