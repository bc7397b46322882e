package rallemex.dorvefen.olap.compiler.exception;

import rallemex.dorvefen.exception.OlapError;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapException;

import java.io.Serializable;

/**
 * Error found while compiling a parsed MDX expression into instructions (e.g. an invalid property
 * value); located at the expression being compiled.
 */
public class OlapCompilationException extends OlapException {
    private static final long serialVersionUID = -3716200549413683312L;

    public OlapCompilationException(OlapCompilationExceptionContext context, OlapErrorCode errorCode, Serializable... params) {
        // There is no cause. The location is read from the context when the exception is built and
        // may be null.
        super(null, new OlapError<>(context.getErrorLocation(), errorCode, params));
    }
}
