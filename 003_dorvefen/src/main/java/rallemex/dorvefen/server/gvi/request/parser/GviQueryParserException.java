package rallemex.dorvefen.server.gvi.request.parser;

import rallemex.common.exception.CdException;

/**
 * The HTTP parameters of a GVI request do not form a valid query.
 */
public class GviQueryParserException extends CdException {
    private static final long serialVersionUID = -7402236410879211735L;

    public GviQueryParserException(String message) {
        super(message);
    }
}
