package rallemex.dorvefen.server.request.request.gwt;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import org.jetbrains.annotations.Nullable;

/**
 * The payload produced by the task of a GWT request.
 */
public class DorveFenGwtServerRequestReply extends DorveFenRequestReply {

	/**
	 * Volatile: set by the task on an executor thread and read elsewhere. Null before reporting
	 * and after release.
	 */
	@Nullable
	private volatile GwtInfo response;

	public void reportResponse(DorveFenServerTask task, GwtInfo response) {
		this.response = response;
	}

	@Nullable
	public GwtInfo getResponse() {
		return response;
	}

	@Override
	public boolean hasResponse() {
		return response != null;
	}

	@Override
	public void release() {
		// Dropping the reference is all there is to free. hasResponse() is false afterwards.
		response = null;
	}
}
