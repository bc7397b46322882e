package rallemex.dorvefen.gwt.server.reporting.audit;

import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches the docs repository audit events (e.g., a report being opened) to the registered
 * listeners. Shared by all the repositories of an engine; thread safe.
 */
public class OlapDocsAuditManager {

    /**
     * A listener of the docs repository audit events.
     */
    public interface Listener {

        /**
         * @param tenant     the tenant of the user (null if none)
         * @param user       the user name
         * @param path       the report folder path relative to the report data root ("" at root level)
         * @param reportName the report name
         */
        void onReportOpen(@Nullable String tenant, String user, String path, String reportName);
    }

    /**
     * Copy-on-write, so dispatch iterates a snapshot while listeners are added or removed from
     * other threads, without locking.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence, found by equals; a listener added twice stays registered once.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Lets the callers skip computing the audit data when nobody listens.
     */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /**
     * A failing listener is logged and does not prevent the other listeners nor the request.
     */
    public void onReportOpen(@Nullable String tenant, String user, String path, String reportName) {
        // Listeners run in registration order on the calling thread, so a slow listener delays the
        // request.
        for (Listener listener : listeners) {
            try {
                listener.onReportOpen(tenant, user, path, reportName);
            } catch (RuntimeException ex) {
                OlapLoggers.DOC_REPOSITORY.error("[docs] audit listener error (report open) [" + path + "/" + reportName + "]", ex);
            }
        }
    }
}
