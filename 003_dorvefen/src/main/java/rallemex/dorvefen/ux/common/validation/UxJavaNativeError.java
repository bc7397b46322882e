package rallemex.dorvefen.ux.common.validation;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * A compilation error of a Java native function (position within its source code).
 */
@SuppressWarnings("unused")
public class UxJavaNativeError implements UxSerializable {

    private final long lineNumber;
    private final long startPosition;
    private final long endPosition;
    private final String message;

    /**
     * Positions are offsets into the source code held by UxJavaNativeErrors; lineNumber locates
     * the same error by line.
     */
    public UxJavaNativeError(long lineNumber, long startPosition, long endPosition, String message) {
        this.lineNumber = lineNumber;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.message = message;
    }
}
