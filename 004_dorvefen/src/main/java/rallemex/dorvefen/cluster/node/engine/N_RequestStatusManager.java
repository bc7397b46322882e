/*
 * Looks up the status of an active request by id, which may be null, and receives progress and
 * phase notifications for a request as a key with serializable arguments.
 */
package rallemex.dorvefen.cluster.node.engine;

import rallemex.dorvefen.request.status.DorveFenActiveRequestStatus;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public interface N_RequestStatusManager {
    @Nullable
    DorveFenActiveRequestStatus getActiveRequestStatus_(String requestId);

    void onRequestProgress(String requestId, String key, Serializable... args);

    void onRequestProgressPhase(String requestId, String key, Serializable... args);
}
