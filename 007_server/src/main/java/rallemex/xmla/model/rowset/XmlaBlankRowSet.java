package rallemex.xmla.model.rowset;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;

/**
 * The rowset of a statement without result; it is answered with an empty execute response, never
 * serialized row by row.
 */
public class XmlaBlankRowSet extends XmlaAbstractRowSet {
    /**
     * Always true, so callers send an empty execute response instead of reading rows.
     */
    @Override
    public boolean isBlank() {
        return true;
    }

    @Override
    public IXmlaRowSetDataRow getTitle() {
        // Reached only when a caller skipped the isBlank check.
        throw new CdShouldNotBeHereProgrammingException("internal error: blank rowset not serialized this way!");
    }

    @Override
    public Iterable<? extends IXmlaRowSetDataRow> getRows() {
        throw new CdShouldNotBeHereProgrammingException("internal error: blank rowset not serialized this way!");
    }
}
