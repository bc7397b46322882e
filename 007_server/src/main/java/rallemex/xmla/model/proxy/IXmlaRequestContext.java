package rallemex.xmla.model.proxy;

import org.jetbrains.annotations.Nullable;

/**
 * An XMLA request as the proxy sees it, with its session if any.
 */
public interface IXmlaRequestContext<S extends IXmlaSessionContext> {
    /**
     * Null when the request belongs to no session.
     */
    @Nullable
    String getSessionId();

    /**
     * Null when there is no session; otherwise its id matches getSessionId.
     */
    @Nullable
    S getXmlaQuerySessionContext();
}
