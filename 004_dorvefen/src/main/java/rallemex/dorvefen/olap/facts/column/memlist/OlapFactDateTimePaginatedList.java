package rallemex.dorvefen.olap.facts.column.memlist;

import rallemex.dorvefen.olap.facts.column.list.IOlapFactDateTimeList;

import org.joda.time.LocalDateTime;

/**
 * LocalDateTime facts kept in memory.
 */
public class OlapFactDateTimePaginatedList extends OlapFactComparablePaginatedList<LocalDateTime> implements IOlapFactDateTimeList {

    /**
     * Rows hold LocalDateTime values or null. bits sets the page size as in the superclass.
     */
    public OlapFactDateTimePaginatedList(int bits) {
        super(bits);
    }
}
