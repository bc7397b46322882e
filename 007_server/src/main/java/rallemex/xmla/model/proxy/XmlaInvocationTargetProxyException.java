package rallemex.xmla.model.proxy;

import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.CdError;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.exception.ICdException;

import java.lang.reflect.InvocationTargetException;

/**
 * Unchecked wrapper of a proxy failure, raised through the reflective discover calls and the
 * execute handlers. It carries the error of the engine failure behind it (if any), so the SOAP
 * fault reports that error's code and message.
 */
public class XmlaInvocationTargetProxyException extends CdRuntimeException {
    /**
     * The SOAP fault takes its code and message from the error chosen in errorOf.
     */
    private static final long serialVersionUID = 2791640911467262871L;

    public XmlaInvocationTargetProxyException(XmlaProxyException cause) {
        super(cause, errorOf(cause));
    }

    /**
     * Uses the exception thrown by the invoked method; if there is none, the reflection exception
     * itself is wrapped. The conditional has type Throwable, so it calls the private constructor.
     */
    public XmlaInvocationTargetProxyException(InvocationTargetException ex) {
        this(ex.getTargetException() != null ? ex.getTargetException() : ex);
    }

    private XmlaInvocationTargetProxyException(Throwable cause) {
        super(cause, errorOf(cause));
    }

    /**
     * The error of the first engine exception in the cause chain, else a general error with the
     * message of the failure.
     */
    private static CdError errorOf(Throwable failure) {
        // The first ICdException in the cause chain wins, even when an outer cause is not one.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof ICdException error) {
                return error.getError();
            }
        }
        // No engine error found: a null message becomes the text "null" through String.valueOf.
        return CdError.create(CdCommonErrorCode.GENERAL_ERROR, String.valueOf(failure.getMessage()));
    }
}
