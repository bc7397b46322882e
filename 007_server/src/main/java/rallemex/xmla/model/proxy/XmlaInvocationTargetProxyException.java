package rallemex.xmla.model.proxy;

import java.lang.reflect.InvocationTargetException;

/**
 * Unchecked wrapper of a proxy failure, raised through the reflective discover calls and the
 * execute handlers; the message is the one of the underlying failure.
 */
public class XmlaInvocationTargetProxyException extends RuntimeException {
    private static final long serialVersionUID = 2791640911467262871L;

    public XmlaInvocationTargetProxyException(XmlaProxyException cause) {
        super(cause.getMessage(), cause);
    }

    public XmlaInvocationTargetProxyException(InvocationTargetException ex) {
        super(ex.getTargetException() != null ? ex.getTargetException().getMessage() : ex.getMessage(),
              ex.getTargetException() != null ? ex.getTargetException() : ex);
    }
}
