package rallemex.xmla.model.proxy;

/**
 * An XMLA request the proxy could not answer.
 */
public class XmlaProxyException extends Exception {
    /**
     * Checked failure thrown by proxy methods; the reflective discover calls and the execute
     * handlers rethrow it wrapped in XmlaInvocationTargetProxyException.
     */
    private static final long serialVersionUID = -4316946385022436577L;

    public XmlaProxyException(String message) {
        super(message);
    }

    public XmlaProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
