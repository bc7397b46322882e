/*
 * Response with no body content of its own, holding the session id passed to its constructor.
 */
package rallemex.xmla.server.dorvefen.server.message;

import org.jetbrains.annotations.Nullable;

public class XmlaEmptyResponse extends XmlaResponse {

    @SuppressWarnings("unused")
    protected final String sessionId;

    public XmlaEmptyResponse(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    @Nullable
    public String getSessionId() {
        return null;
    }
}
