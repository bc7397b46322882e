package rallemex.dorvefen.ux.common.query;

import rallemex.dorvefen.ux.processor.UxServerRequestParams;

/**
 * Turns the parameters of a UX request into the query to execute.
 */
public interface UxQueryParser {

    /**
     * Parameters that cannot form a query are signalled by a checked UxQueryParserException.
     */
    UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException;
}
