/*
 * Proxy exception built either from a plain message or from an ICdException, whose message is
 * copied and which becomes the cause.
 */
package rallemex.xmla.server.dorvefen.server.engine;

import rallemex.common.exception.ICdException;
import rallemex.xmla.model.proxy.XmlaProxyException;

public class XmlaServerProxyException extends XmlaProxyException {
    private static final long serialVersionUID = 1149093339763510796L;

    public XmlaServerProxyException(String message) {
        super(message);
    }

    public XmlaServerProxyException(ICdException cause) {
        super(cause.getMessage(), (Throwable) cause);
    }
}
