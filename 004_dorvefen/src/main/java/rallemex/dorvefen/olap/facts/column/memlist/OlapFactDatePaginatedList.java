package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.dorvefen.olap.facts.column.list.IOlapFactDateList;

import org.joda.time.LocalDate;

/**
 * LocalDate facts kept in memory.
 */
public class OlapFactDatePaginatedList extends OlapFactComparablePaginatedList<LocalDate> implements IOlapFactDateList {

    /**
     * Rows hold LocalDate values or null. bits sets the page size as in the superclass.
     */
    public OlapFactDatePaginatedList(int bits) {
        super(bits);
    }
}
