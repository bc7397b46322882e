package rallemex.xmla.model.proxy;

/**
 * An XMLA session as the proxy sees it.
 */
public interface IXmlaSessionContext {
    /**
     * Never null, unlike the request's session id.
     */
    String getSessionId();
}
