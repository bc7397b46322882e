package rallemex.xmla.server.dorvefen.server.engine;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.xmla.model.proxy.IXmlaSessionContext;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * XMLA session context
 *
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public class XmlaQuerySessionContext implements IXmlaSessionContext {

    /**
     * Attribute name under which this context is stored elsewhere; it must match on both the
     * storing and the reading side.
     */
    public static final String SERVLET_CONTEXT_KEY = "dorveFenServer.xmlaSessionContext";

    @Nullable
    private final HttpSession httpSession;
    private final String sessionId;
    /**
     * Plain HashSet guarded by synchronizing on the set itself, which is how the class keeps its
     * thread-safe claim.
     */
    private final Set<String> activeRequests = new HashSet<>();

    public XmlaQuerySessionContext(@Nullable HttpSession httpSession, String sessionId) {
        this.httpSession = httpSession;
        this.sessionId = sessionId;
    }

    /**
     * gets the HTTP session, if any
     *
     * @return the session
     */
    @Nullable
    public HttpSession getHttpSession() {
        return httpSession;
    }

    /**
     * gets the current session id
     *
     * @return the id
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * adds an active XMLA request
     *
     * @param uuid the request UUID
     */
    public void addActiveRequest(String uuid) {
        synchronized (activeRequests) {
            // Adding a UUID that is already present changes nothing; the set holds each id once.
            activeRequests.add(uuid);
        }
    }

    /**
     * removes an active XMLA request
     *
     * @param uuid the request UUID
     */
    public void removeActiveRequest(String uuid) {
        synchronized (activeRequests) {
            activeRequests.remove(uuid);
        }
    }

    /**
     * gets all the current active XMLA requests
     * @return the requests
     */
    public Set<String> getActiveRequests() {
        synchronized (activeRequests) {
            // Returns a copy made under the lock, so callers can iterate it while requests are
            // added or removed.
            return new HashSet<>(activeRequests);
        }
    }

    @Override
    public String toString() {
        // Printing the context shows only the session id.
        return sessionId;
    }
}
