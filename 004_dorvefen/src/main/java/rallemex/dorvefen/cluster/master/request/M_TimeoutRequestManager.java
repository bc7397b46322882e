/*
 * Base class for request timeout managers: it holds the status manager set by attach and declares
 * tracking, untracking and shutdown.
 */
package rallemex.dorvefen.cluster.master.request;

import rallemex.dorvefen.request.request.DorveFenRequest;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

public abstract class M_TimeoutRequestManager {
	/**
	 * Null until attach is called.
	 */
	protected DorveFenRequestStatusManager requestStatusManager;

	protected M_TimeoutRequestManager() {
	}

	public void attach(DorveFenRequestStatusManager requestStatusManager) {
		this.requestStatusManager = requestStatusManager;
	}

	public abstract void shutdownNow();

	public abstract void addRequest(DorveFenRequest request);

	public abstract void removeRequest(String clientUUID);
}
