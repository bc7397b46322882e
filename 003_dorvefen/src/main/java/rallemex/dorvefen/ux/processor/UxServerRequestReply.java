package rallemex.dorvefen.ux.processor;

import rallemex.dorvefen.request.request.DorveFenRequestReply;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * The reply of a UX request: the UX reply its task produced.
 */
public class UxServerRequestReply extends DorveFenRequestReply {

	/**
	 * Volatile, so the reply reported by the task is seen by the thread that reads or releases it.
	 */
	@Nullable
	private volatile UxReply response;

	/**
	 * The task argument is not used; a later report replaces the earlier one.
	 */
	public void reportResponse( DorveFenServerTask<?, ?> task, UxReply response ) {
		this.response = response;
	}

	@Nullable
	public UxReply getResponse() {
		return response;
	}

	@Override
	public boolean hasResponse() {
		return response != null;
	}

	@Override
	public void release() {
		// Read once into a local, so the null check and release act on the same reply.
		UxReply reply = response;
		if ( reply != null ) {
			reply.release();
		}
	}
}
