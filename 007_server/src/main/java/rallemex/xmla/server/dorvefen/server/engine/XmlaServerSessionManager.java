package rallemex.xmla.server.dorvefen.server.engine;

import rallemex.common.thread.CdThreadSupport;
import rallemex.common.thread.CdThreadSupportLevel;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

/**
 * Session manager
 *
 */
@CdThreadSupport(CdThreadSupportLevel.THREAD_SAFE)
public class XmlaServerSessionManager {
    /**
     * Keyed by session id; ConcurrentHashMap lets requests create, look up and close sessions
     * concurrently without extra locking.
     */
    private final Map<String, XmlaQuerySessionContext> sessions = new ConcurrentHashMap<>();

    /**
     * Create new XmlaServerSessionManager
     */
    public XmlaServerSessionManager() {
    }

    /**
     * gets the active session count
     *
     * @return the count
     */
    public int getSessionCount() {
        return sessions.size();
    }

    /**
     * creates a new session
     *
     * @param httpSession the associated HTTP session
     * @param sessionId      the session id
     * @return the session context
     */
    public XmlaQuerySessionContext createSession(@Nullable HttpSession httpSession,
                                                 String sessionId) {
        XmlaQuerySessionContext session = new XmlaQuerySessionContext(httpSession, sessionId);

        if (OlapLoggers.SESSIONS.isInfoEnabled()) {
            OlapLoggers.SESSIONS.info("[session] XMLA session created [ " + sessionId + " ]");
        }

        // A second session created with the same id replaces the first, and the replaced one is no
        // longer reachable here.
        sessions.put(session.getSessionId(), session);

        return session;
    }

    /**
     * gets a session from a session id, if any
     *
     * @param sessionId the session id or <b>null</b>
     * @return the session or <b>null</b>
     */
    @Nullable
    public XmlaQuerySessionContext getSession(@Nullable String sessionId) {
        // Guard is needed because ConcurrentHashMap throws on a null key.
        if (sessionId == null) return null;

        return sessions.get(sessionId);
    }

    /**
     * closes a current session, if any
     *
     * @param sessionId the session id or <b>null</b>
     * @return the session or <b>null</b>
     */
    @Nullable
    public XmlaQuerySessionContext closeSession(@Nullable String sessionId) {
        if (OlapLoggers.SESSIONS.isInfoEnabled()) {
            // Logged before the null check, so a null or unknown id still produces a "destroyed"
            // line.
            OlapLoggers.SESSIONS.info("[session] XMLA session destroyed [ " + sessionId + " ]");
        }

        if (sessionId != null) {
            // Returns null if the id was never registered or has already been closed.
            return sessions.remove(sessionId);
        } else {
            return null;
        }
    }
}
